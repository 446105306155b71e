package com.dratetor.gen2.ui.dashboards.board

/**
 * One panel on the board.
 */
data class BoardPanel(
    val key: String,
    val title: String,
    val description: String,
    val grid: GridPos,
    val data: PanelData?,
    val error: String?,
)
