package com.dratetor.gen2.ui.dashboards.board

/**
 * A chart's data.
 *
 * `keys` are the values along the category axis; `labels` are those keys as the axis shows them;
 * `times` is each point as an instant, or `null` when there are none.
 */
data class ChartData(
    val xName: String,
    val keys: List<Any>,
    val labels: List<String>,
    val series: List<Series>,
    val stacked: Boolean = false,
    val look: Look = Look(),
    val legend: Boolean = series.size > 1,
    val times: List<Long>? = null,
) : PanelData {
    override val empty: Boolean get() = keys.isEmpty()

    /**
     * Row i pairs key i with each series' value i, so every series needs at least as many values
     * as keys.
     */
    override fun table(): Table =
        Table(listOf(xName) + series.map { it.name }, keys.indices.map { i -> listOf(keys[i]) + series.map { it.values[i] } })

    /** The same chart, over the points whose time lies in `from..to`; itself when there are no times. */
    fun within(from: Long, to: Long): ChartData {
        val all = times ?: return this
        // Both ends are inclusive; if from exceeds to, nothing is kept and the copy is empty.
        val keep = all.indices.filter { all[it] in from..to }
        return copy(
            keys = keep.map { keys[it] },
            labels = keep.map { labels[it] },
            series = series.map { s -> s.copy(values = keep.map { s.values[it] }) },
            times = keep.map { all[it] },
        )
    }
}
