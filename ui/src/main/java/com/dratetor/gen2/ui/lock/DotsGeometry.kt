/*
 * Numbers every edge and box of a b-by-b dots board and links them both ways. Horizontal edges get
 * the first ids and vertical edges the rest. Each box lists its four side ids, and each edge lists
 * the boxes it touches.
 */
package com.dratetor.gen2.ui.lock

/** Board positions derived from the board size b. Logical coords (gap =
 *  150): dot (r, c) sits at (50 + 150c, 50 + 150r); 50..(50 + 150b) spans
 *  the dots. */
class DotsGeometry(val b: Int) {
    val edges: List<DotsEdge>
    val boxes: List<List<Int>>

    init {
        val gap = 150
        val m = 50
        val edges = mutableListOf<Triple<Pair<Int, Int>, Pair<Int, Int>, String>>()
        // Horizontal edge (r, c) gets id r*b + c.
        for (r in 0..b)
            for (c in 0 until b)
                edges += Triple(
                    (m + c * gap) to (m + r * gap), (m + (c + 1) * gap) to (m + r * gap),
                    "Row ${r + 1}, dots ${c + 1} and ${c + 2}",
                )
        // Vertical edge (r, c) gets id h + r*(b + 1) + c.
        for (r in 0 until b)
            for (c in 0..b)
                edges += Triple(
                    (m + c * gap) to (m + r * gap), (m + c * gap) to (m + (r + 1) * gap),
                    "Column ${c + 1}, dots ${r + 1} and ${r + 2}",
                )
        val boxesOf = MutableList(edges.size) { mutableListOf<Int>() }
        // For b = 3, h = 12 and there are 24 edges in all.
        val h = (b + 1) * b // horizontal-edge count = first vertical id
        val boxes = mutableListOf<List<Int>>()
        for (r in 0 until b)
            for (c in 0 until b) {
                // The sides are top, bottom, left and right. For b = 3, box (0, 0) has sides 0, 3,
                // 12 and 13.
                val sides = listOf(r * b + c, (r + 1) * b + c,
                    h + r * (b + 1) + c, h + r * (b + 1) + c + 1)
                // boxes.size is the index this box is about to take. Border edges end up with one
                // box and inner edges with two.
                sides.forEach { boxesOf[it] += boxes.size }
                boxes += sides
            }
        this.edges = edges.mapIndexed { e, (a, z, label) ->
            DotsEdge(a.first, a.second, z.first, z.second, boxesOf[e], label)
        }
        this.boxes = boxes
    }
}
