/*
 * Names the rows document and field; totals and fills default to empty lists.
 */
package com.dratetor.gen2.ui.composite.lines

data class LinesSpec(
    val rowsDocument: String,
    val rowsField: String,
    val orphanRemoval: Boolean,
    val totals: List<LineTotal> = emptyList(),
    val fills: List<LineFill> = emptyList(),
)
