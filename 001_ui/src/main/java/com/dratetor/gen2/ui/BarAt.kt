package com.dratetor.gen2.ui

/**
 * Private, so only code in this file can name these states.
 */
private enum class BarAt { NONE, TOP, NOW }
