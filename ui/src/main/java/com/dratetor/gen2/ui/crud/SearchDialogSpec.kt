package com.dratetor.gen2.ui.crud

/**
 * A search the user is composing: which columns take a filter, an optional row limit, and the search
 * document.
 */
data class SearchDialogSpec(
    val columns: List<ColumnSpec>,
    val limit: Int?,
    val document: String,
)
