package com.dratetor.gen2.ui.flow

/** A station at (column, row) in the canvas. */
data class Placed(val station: FlowStation, val column: Int, val row: Int)
