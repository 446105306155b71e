package com.dratetor.gen2.ui.dashboards.board

/** Where a panel sits on the 24-column board: column [x], row [y], [w] columns wide, [h] rows tall. */
data class GridPos(val x: Int, val y: Int, val w: Int, val h: Int)
