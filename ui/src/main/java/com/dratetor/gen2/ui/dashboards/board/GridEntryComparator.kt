/*
 * Orders entries holding panel lists by their integer key alone, smallest first; the lists are
 * never compared.
 */
package com.dratetor.gen2.ui.dashboards.board

class GridEntryComparator(): Comparator<Map.Entry<Int, List<BoardPanel>>> {
    override fun compare(a: Map.Entry<Int, List<BoardPanel>>, b: Map.Entry<Int, List<BoardPanel>>): Int =
        a.key.compareTo(b.key)
}
