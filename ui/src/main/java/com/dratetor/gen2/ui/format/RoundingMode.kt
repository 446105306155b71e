package com.dratetor.gen2.ui.format

/**
 * How a dropped fraction of exactly one half rounds: always up in magnitude, or to the
 * even neighbour.
 */
enum class RoundingMode { HALF_UP, HALF_EVEN }
