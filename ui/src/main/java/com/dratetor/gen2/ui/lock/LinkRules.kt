package com.dratetor.gen2.ui.lock

import kotlin.random.Random

/**
 * Link: rotate pipe tiles until every node reaches the hub.
 *
 * Tiles are Int bitmasks, bit 0 = up, 1 = right, 2 = down, 3 = left.
 * Cells are idx = y * n + x; hub at (n/2, n/2).
 */
internal object LinkRules {
    val SIZES = listOf(5 to "5 × 5", 7 to "7 × 7", 9 to "9 × 9")

    /** Rotates a 4-bit tile mask [r] quarter-turns clockwise. */
    fun turn(
        m: Int,
        r: Int,
    ): Int {
        // Normalises negative counts, so r = -1 acts as 3.
        val q = ((r % 4) + 4) % 4
        // Bits shift up by q and the overflow wraps back to bit 0; e.g. up (1) turned once gives
        // right (2), and up+left (9) gives up+right (3).
        return ((m shl q) or (m shr (4 - q))) and 0xF
    }

    fun count(m: Int): Int = (m and 1) + ((m shr 1) and 1) + ((m shr 2) and 1) + ((m shr 3) and 1)

    /**
     * For n = 5 this gives 12.
     */
    fun hubOf(n: Int) = (n shr 1) * n + (n shr 1)

    /** The cell one step from [i] in direction [d], or -1 at the grid edge. */
    fun next(
        n: Int,
        i: Int,
        d: Int,
    ): Int {
        val x = i % n + D[d].first
        val y = i / n + D[d].second
        // The bounds check stops x from wrapping into the neighbouring row.
        return if (x in 0 until n && y in 0 until n) y * n + x else -1
    }

    /** Generate a random spanning tree rooted at the hub, retrying until it covers every cell. */
    fun tree(
        n: Int,
        random: Random = Random.Default,
    ): List<Int> {
        var base: IntArray
        do {
            val total = n * n
            val hub = hubOf(n)
            base = IntArray(total)
            val seen = BooleanArray(total)
            val frontier = (0..3).map { hub to it }.toMutableList()
            seen[hub] = true
            var reached = 1

            // Grow the spanning tree: pop a random fringe edge, join new ground.
            while (frontier.isNotEmpty() && reached < total) {
                val at = random.nextInt(frontier.size)
                val (i, d) = frontier[at]
                // Swap-remove: move the last edge into the popped slot.
                frontier[at] = frontier.last()
                frontier.removeAt(frontier.lastIndex)
                val j = next(n, i, d)
                if (j < 0 || seen[j]) continue
                // The hub may spawn up to four branches, other cells up to three.
                if (count(base[i]) >= (if (i == hub) 4 else 3)) continue
                base[i] = base[i] or (1 shl d)
                base[j] = base[j] or (1 shl ((d + 2) % 4))
                seen[j] = true
                reached++
                for (dd in 0..3) frontier += j to dd
            }
        } while (reached != total)
        return base.toList()
    }

    /** Which cells the hub reaches through matching edges, and how far. */
    fun analyse(s: LinkState): LinkAnalysis {
        val n = s.n
        val total = n * n
        val hub = hubOf(n)
        val wires = s.base.mapIndexed { i, m -> turn(m, s.rot[i]) }
        val lit = BooleanArray(total)
        val depth = IntArray(total)
        lit[hub] = true
        val queue = ArrayDeque(listOf(hub))
        while (queue.isNotEmpty()) {
            val i = queue.removeFirst()
            for (d in 0..3) {
                val j = next(n, i, d)
                // A link needs an open edge on both tiles; depth is the step distance from the
                // hub.
                if (wires[i] and (1 shl d) == 0 || j < 0 || lit[j]) continue
                if (wires[j] and (1 shl ((d + 2) % 4)) == 0) continue
                lit[j] = true
                depth[j] = depth[i] + 1
                queue.add(j)
            }
        }
        // An open edge with no matching edge opposite it (or facing off the grid) is a leak.
        var loose = 0
        for (i in 0 until total) {
            for (d in 0..3) {
                if (wires[i] and (1 shl d) == 0) continue
                val j = next(n, i, d)
                if (j < 0 || wires[j] and (1 shl ((d + 2) % 4)) == 0) loose++
            }
        }
        val linked = lit.count { it }
        // Solved needs every cell lit and no leak anywhere.
        return LinkAnalysis(lit.toList(), depth.toList(), linked, linked == total && loose == 0)
    }

    /** A shuffled rotation that is not already solved. */
    fun fresh(
        n: Int,
        random: Random = Random.Default,
    ): LinkState {
        val base = tree(n, random)
        var s: LinkState
        do {
            val rot = base.map { random.nextInt(4) }
            s = LinkState(n, base, rot)
        } while (analyse(s).solved)
        return s
    }

    fun valid(s: LinkState?): Boolean =
        s != null && s.n in SIZES.map { it.first } && s.base.size == s.n * s.n && s.rot.size == s.n * s.n

    /** Step offsets (dx, dy) for directions 0 up, 1 right, 2 down, 3 left. */
    val D = listOf(0 to -1, 1 to 0, 0 to 1, -1 to 0)
}
