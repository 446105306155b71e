/*
 * Orders panels by grid x alone, smallest first; panels with equal x compare as equal.
 */
package com.dratetor.gen2.ui.dashboards.board

class GridPanelComparator(): Comparator<BoardPanel> {
    override fun compare(a: BoardPanel, b: BoardPanel): Int = a.grid.x.compareTo(b.grid.x)
}
