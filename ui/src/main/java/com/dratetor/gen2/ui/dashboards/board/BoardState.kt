package com.dratetor.gen2.ui.dashboards.board

sealed interface BoardState {
    /** The grid's shape before any data has come back. */
    data class Loading(val placeholders: List<BoardPanel>) : BoardState
    /**
     * stale is false unless the caller passes true.
     */
    data class Ready(val panels: List<BoardPanel>, val stale: Boolean = false) : BoardState
    data class Failed(val message: String) : BoardState
}
