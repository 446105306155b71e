package com.dratetor.gen2.ui.dashboards.board

/**
 * A non-chart result made of stat items. `horizontal` selects a single row
 * instead of the default vertical stack.
 */
data class StatData(val items: List<StatItem>, val horizontal: Boolean = false) : PanelData {
    override val empty get() = items.isEmpty()
    /**
     * Items become columns of a single row; null values stay null cells.
     */
    override fun table() = Table(items.map { it.name }, listOf(items.map { it.value }))
}
