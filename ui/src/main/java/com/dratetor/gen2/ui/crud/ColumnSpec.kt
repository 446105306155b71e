package com.dratetor.gen2.ui.crud

/** One column in the list table. [key] names the row field the cell reads;
 * [sortKey]/[filterKey] make the header sortable / filterable (null = neither).
 * [align]/[labelAlign] align the body cell / header label. [smartHide] defaults
 * to false; [scale] is optional (null when unset). */
data class ColumnSpec(
    val key: String,
    val label: String,
    val sortKey: String? = null,
    val filterKey: String? = null,
    val parts: List<CellPart>? = null,
    val align: Align? = null,
    val labelAlign: Align? = null,
    val smartHide: Boolean = false,
    val scale: Int? = null,
) {
    /** True when the body cell is right-aligned. */
    val alignEnd: Boolean get() = align == Align.RIGHT
}
