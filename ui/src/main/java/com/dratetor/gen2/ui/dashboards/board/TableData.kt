package com.dratetor.gen2.ui.dashboards.board

/**
 * A groupless row set with its own columns. `rows` parallels `columns`
 * (one cell per column, in order).
 */
data class TableData(val columns: List<Column>, val rows: List<List<Any?>>) : PanelData {
    /**
     * Headers without any rows still count as empty.
     */
    override val empty get() = rows.isEmpty()
    override fun table() = Table(columns.map { it.name }, rows)
}
