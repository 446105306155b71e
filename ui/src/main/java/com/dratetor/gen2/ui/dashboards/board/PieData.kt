package com.dratetor.gen2.ui.dashboards.board

/** A pie or donut chart: one value per slice. */
data class PieData(
    val slices: List<Slice>,
    val donut: Boolean,
    val look: Look = Look(),
    val segmented: Boolean = false,
) : PanelData {
    override fun table(): Table = Table(slices.map { it.name }, listOf(slices.map { it.value }))
    /**
     * Empty when slices sum to zero or less, including no slices.
     */
    override val empty: Boolean get() = slices.sumOf { it.value } <= 0.0
}
