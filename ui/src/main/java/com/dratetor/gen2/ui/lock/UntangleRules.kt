/*
 * Generates and checks layouts for an untangle puzzle: nodes on a V-by-V board joined by edges,
 * which start tangled and must be freed of crossings. fresh places well-spaced points, adds short
 * edges that cross nothing, and requires the graph to be connected. It then scatters the nodes
 * around a ring and retries until the scattered layout has enough crossings. crossings counts
 * crossing pairs for any layout, and valid checks a stored state's shape.
 */
package com.dratetor.gen2.ui.lock

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

// ─── geometry & validation ───────────────────────────────────────────────────

object UntangleRules {

    /**
     * The first value of each pair is a node count that valid accepts; the second is its label.
     */
    val SIZES = listOf(
        8 to "8 nodes",
        12 to "12 nodes",
        16 to "16 nodes",
        24 to "24 nodes",
    )

    const val V = 1000
    const val EDGE = 40

    // 2D cross product sign for orientation
    private fun side(a: List<Double>, b: List<Double>, c: List<Double>): Double =
        (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0])

    // segments p-q and r-t strictly intersect
    fun cross(p: List<Double>, q: List<Double>, r: List<Double>, t: List<Double>): Boolean =
        side(r, t, p) * side(r, t, q) < 0.0 && side(p, q, r) * side(p, q, t) < 0.0

    /**
     * Edges sharing an endpoint meet at a node, so they are never counted as crossing.
     */
    private fun shares(a: List<Int>, b: List<Int>) =
        a[0] == b[0] || a[0] == b[1] || a[1] == b[0] || a[1] == b[1]

    /**
     * Checks each unordered edge pair once. It flags both edges and adds one to total per crossing
     * pair, so an edge crossing two others is flagged once but counted twice.
     */
    fun crossings(pts: List<List<Int>>, edges: List<List<Int>>): Pair<List<Boolean>, Int> {
        val hit = BooleanArray(edges.size)
        var total = 0
        for (a in edges.indices) {
            for (b in a + 1 until edges.size) {
                if (shares(edges[a], edges[b])) continue
                if (cross(pts[edges[a][0]].map { it.toDouble() },
                        pts[edges[a][1]].map { it.toDouble() },
                        pts[edges[b][0]].map { it.toDouble() },
                        pts[edges[b][1]].map { it.toDouble() })
                ) { hit[a] = true; hit[b] = true; total++ }
            }
        }
        return Pair(hit.toList(), total)
    }

    private fun distToSegment(p: List<Double>, a: List<Double>, b: List<Double>): Double {
        val dx = b[0] - a[0]; val dy = b[1] - a[1]
        // t is the projection clamped to [0,1], so the nearest point stays on the segment. For
        // example, with a=(0,0), b=(10,0) and p=(15,3), t=1.5 becomes 1 and the distance is
        // hypot(5,3)≈5.83.
        val t = (((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / (dx * dx + dy * dy)).coerceIn(0.0, 1.0)
        return hypot(p[0] - a[0] - t * dx, p[1] - a[1] - t * dy)
    }

    /**
     * Depth-first walk from node 0 that rescans every edge for each popped node.
     */
    fun connected(n: Int, edges: List<List<Int>>): Boolean {
        val seen = mutableSetOf(0)
        val queue = mutableListOf(0)
        while (queue.isNotEmpty()) {
            val i = queue.removeAt(queue.lastIndex)
            for ((a, b) in edges.map { it[0] to it[1] }) {
                val j = if (a == i) b else if (b == i) a else -1
                if (j >= 0 && seen.add(j)) queue.add(j)
            }
        }
        /* fully connected */
        return seen.size == n
    }

    // ─── generation ──────────────────────────────────────────────────────────

    fun fresh(n: Int, random: Random = Random): UntangleState {
        var attempt = 0
        while (true) {
            attempt++

            // pick well-spaced points
            val pts = mutableListOf<List<Double>>()
            // For n=16, minSep is 1000*.64/4 = 160.
            val minSep = V * .64 / sqrt(n.toDouble())
            var guard = 0
            // Stops after 5000 draws; if not all n points fit, the attempt restarts.
            while (pts.size < n && guard < 5000) {
                guard++
                val p = listOf(
                    V * .09 + random.nextDouble() * V * .82,
                    V * .09 + random.nextDouble() * V * .82,
                )
                if (pts.all { q -> hypot(p[0] - q[0], p[1] - q[1]) > minSep }) {
                    pts.add(p)
                }
            }
            if (pts.size < n) continue

            // candidate edges sorted by length
            val pairs = mutableListOf<Triple<Int, Int, Double>>()
            for (i in 0 until n)
                for (j in i + 1 until n) {
                    val d = hypot(pts[i][0] - pts[j][0], pts[i][1] - pts[j][1])
                    pairs.add(Triple(i, j, d))
                }
            pairs.sortBy { it.third }

            val edges = mutableListOf<List<Int>>()
            val deg = IntArray(n)
            // Caps node degree at 3 for small puzzles and at 4 otherwise.
            val MAX = if (n <= 8) 3 else 4

            // Pairs are taken shortest-first. An edge is skipped if an endpoint is at the cap, if
            // it crosses a kept edge, or if it passes within 45 of another node.
            for ((i, j, _) in pairs) {
                if (deg[i] >= MAX || deg[j] >= MAX) continue
                if (edges.any { e ->
                        !shares(e, listOf(i, j)) && cross(pts[i], pts[j], pts[e[0]], pts[e[1]])
                    }) continue
                // keep edges clear of other nodes
                if (pts.withIndex().any { (k, p) ->
                        k != i && k != j && distToSegment(p, pts[i], pts[j]) < 45.0
                    }) continue
                edges.add(listOf(i, j))
                deg[i]++; deg[j]++
            }

            if (!connected(n, edges)) continue
            // The first 39 attempts also demand that every node has degree 2 or more; later
            // attempts only need connectivity.
            if (attempt < 40 && deg.any { it < 2 }) continue

            // scatter on ring
            val start = MutableList(n) { listOf(0, 0) }
            (0 until n).shuffled(random).forEachIndexed { i, node ->
                val a = i / n.toDouble() * 2 * PI - PI / 2
                // The shuffled order places nodes evenly on a radius-390 ring around the centre,
                // starting at the top, with rounded coordinates.
                start[node] = listOf(
                    (V / 2 + V * .39 * cos(a)).roundToInt(),
                    (V / 2 + V * .39 * sin(a)).roundToInt(),
                )
            }
            val (_, cross0) = crossings(start, edges)
            // Needs at least max(2, n/3) crossings, for example 3 when n=8 and 8 when n=24.
            if (cross0 < max(2.0, n / 3.0)) continue

            return UntangleState(n, start, edges)
        }
    }

    /**
     * A null state yields null from let, which is not == true, so it returns false.
     */
    fun valid(s: UntangleState?): Boolean = s?.let { st ->
        SIZES.map { it.first }.contains(st.n) &&
            st.pts.size == st.n &&
            st.pts.all { it.size == 2 } &&
            st.edges.all { e -> e.size == 2 && e.all { (it in 0 until st.n) } }
    } == true
}
