package com.dratetor.gen2.ui.flow

/** A layout result: placed stations, the grid size, and the track lines between them. */
data class Layout(
    val placed: List<Placed>,
    val columns: Int,
    val rows: Int,
    val tracks: List<Pair<String, String>>,
)
