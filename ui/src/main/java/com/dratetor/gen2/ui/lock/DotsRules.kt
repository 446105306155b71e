package com.dratetor.gen2.ui.lock

import kotlin.random.Random

/** Pure dots-and-boxes game logic. */
object DotsRules {

    /** Board sizes offered (boxes per side → label). */
    val SIZES = listOf(3 to "3 × 3 squares", 4 to "4 × 4 squares", 5 to "5 × 5 squares")

    const val GAP = 150
    const val M = 50

    /** How many sides of box [k] are already drawn (≤ 4). */
    fun sides(geo: DotsGeometry, k: Int, owner: List<Int>): Int =
        geo.boxes[k].count { owner[it] != 0 }

    /**
     * Whether [s] is a well-formed state for one of the offered sizes; rejects
     * a mismatched or truncated snapshot.
     */
    fun valid(s: DotsState?): Boolean = s != null &&
        s.b in SIZES.map { it.first } &&
        s.owner.size == DotsGeometry(s.b).edges.size &&
        s.box.size == s.b * s.b &&
        s.score.size == 2

    /** Fresh board; the starter alternates from [previous]'s. */
    fun fresh(b: Int, previous: DotsState?): DotsState {
        // A missing previous state, or one whose starter was 2, gives starter 1.
        val first = if (previous?.first == 1) 2 else 1
        val geo = DotsGeometry(b)
        return DotsState(
            b = b,
            owner = List(geo.edges.size) { 0 },
            box = List(geo.boxes.size) { 0 },
            turn = first,
            first = first,
            score = listOf(0, 0),
            last = -1,
        )
    }

    /**
     * Draw edge [e] for [who]. Returns the new state plus whether a box closed
     * (closing any number of boxes with this draw keeps the turn).
     */
    fun play(geo: DotsGeometry, s: DotsState, e: Int, who: Int): Pair<DotsState, Boolean> {
        // A drawn edge is ignored, leaving state and turn unchanged.
        if (s.owner[e] != 0) return s to false          // edge already drawn
        val owner = s.owner.toMutableList().also { it[e] = who }
        val box = s.box.toMutableList()
        val score = s.score.toMutableList()
        var closed = 0
        // An edge borders one or two boxes, so one draw can close two boxes and score 2.
        for (k in geo.edges[e].boxes) if (sides(geo, k, owner) == 4) {
            box[k] = who; score[who - 1]++; closed++
        }
        // 3 - who swaps players 1 and 2 (1 → 2, 2 → 1), so an empty draw always passes the turn.
        var turn = if (closed > 0) s.turn else 3 - who  // keep turn only if a box closed
        if (owner.all { it != 0 }) turn = 0             // board full → turn 0 = game over
        return s.copy(owner = owner, box = box, turn = turn, score = score,
            last = if (who == 2) e else -1) to (closed > 0)
    }

    /**
     * Greedy bot:
     *  1. close a box if possible;
     *  2. else prefer a draw that gifts no box (all adjacent boxes < 2), picking
     *     randomly between equally-safe moves;
     *  3. else pick, among the remaining draws, one that gifts the fewest boxes.
     */
    fun choose(geo: DotsGeometry, s: DotsState, random: Random = Random.Default): Int {
        // At least one edge must be free, or random() throws on an empty list.
        val free = s.owner.indices.filter { s.owner[it] == 0 }
        val taking = free.filter { e -> geo.edges[e].boxes.any { sides(geo, it, s.owner) == 3 } }
        if (taking.isNotEmpty()) return taking.random(random)
        // Each adjacent box ends with at most 2 sides after this draw, leaving the opponent
        // nothing to close.
        val safe = free.filter { e -> geo.edges[e].boxes.all { sides(geo, it, s.owner) < 2 } }
        if (safe.isNotEmpty()) return safe.random(random)

        var least = Int.MAX_VALUE
        var picks = mutableListOf<Int>()
        for (e in free) {
            val gift = giveaway(geo, s.owner, e)
            when {
                gift < least -> { least = gift; picks = mutableListOf(e) }
                gift == least -> picks += e
            }
        }
        return picks.random(random)
    }

    /**
     * Boxes the opponent then captures after [e] is drawn on [current], by
     * repeatedly completing every 3-sided box until none is left.
     */
    fun giveaway(geo: DotsGeometry, current: List<Int>, e: Int): Int {
        // sides() only tests for non-zero, so which player is marked here does not matter.
        val owner = current.toMutableList().also { it[e] = 1 }   // mover draws `e`
        var taken = 0
        while (true) {                                          // opponent follows
            // Each pass fills one empty edge, so the loop always ends.
            val b = geo.boxes.indices.firstOrNull { sides(geo, it, owner) == 3 } ?: break
            val last = geo.boxes[b].first { owner[it] == 0 }    // its one missing side
            owner[last] = 1
            // Filling one missing side can complete its neighbour too, adding 2 at once.
            taken += geo.edges[last].boxes.count { sides(geo, it, owner) == 4 }
        }
        return taken
    }
}
