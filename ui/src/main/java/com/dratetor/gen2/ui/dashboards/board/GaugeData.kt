/*
 * Holds the named values for a gauge panel, counts as empty when there are none, and lays them out
 * as name and value rows.
 */
package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.ui.graphics.Color

data class GaugeData(
    val nameColumn: String,
    val valueColumn: String,
    val items: List<Pair<String, Double>>,
    val color: Color,
    val look: Look = Look(),
) : PanelData {
    override val empty: Boolean get() = items.isEmpty()

    /**
     * Each item becomes one row, its name then its value, under the name and value column headers.
     */
    override fun table(): Table =
        Table(listOf(nameColumn, valueColumn), items.map { (name, v) -> listOf(name, v) })
}
