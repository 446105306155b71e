package com.dratetor.gen2.ui.flow

/**
 * A position in the flow: a [branch], an [index] within it, and a [spur] (-1 by default).
 */
data class FlowPosition(val branch: Int, val index: Int, val spur: Int = -1)
