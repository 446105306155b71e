package com.dratetor.gen2.ui.sphere

/** Visual treatment for a sphere node's status chip. */
enum class StatusTone { GOOD, WAITING, STOPPED, AWAY, NEUTRAL }
