/*
 * Rows held for an owner, starting empty and untouched by default.
 */
package com.dratetor.gen2.ui.composite.lines

data class LinesState(
    val owner: String,
    val rows: List<LineRow> = emptyList(),
    val touched: Boolean = false,
)
