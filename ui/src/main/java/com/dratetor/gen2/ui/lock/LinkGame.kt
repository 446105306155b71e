/*
 * Keeps a Link puzzle in Compose observable state, restoring it from the store under "link", or
 * starting a fresh size-5 puzzle when the saved one is absent or invalid. Each move replaces the
 * whole state and saves it again. On a solve, rotate marks the puzzle done and records the
 * per-size best under "link.best". The status text is worked out from LinkRules.analyse on every
 * read.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.runtime.mutableStateOf

/** Link mode. Best = fewest turns to all-lit per grid size. */
internal class LinkGame(private val store: GameStore) : Game {
    override val sizes: List<Pair<Int, String>> = LinkRules.SIZES
    private val stateHolder = mutableStateOf(
        store.get("link", LinkState.serializer())?.takeIf(LinkRules::valid)
            ?: LinkRules.fresh(5).also { store.set("link", LinkState.serializer(), it) },
    )
    var state: LinkState
        get() = stateHolder.value
        set(v) {
            stateHolder.value = v
        }
    private val best = (store.get("link.best", BEST) ?: emptyMap()).toMutableMap()

    val analysis: LinkAnalysis get() = LinkRules.analyse(state)

    override val size get() = state.n
    override val score get() = state.moves.plural("turn", "turns")
    override val status: String
        get() =
            if (state.done) {
                "Every node is linked, in ${state.moves.plural("turn", "turns")}. " +
                    "Your best here: ${best[state.n.toString()]}."
            } else {
                "${analysis.linked} of ${state.n * state.n} tiles reach the hub."
            }

    override fun newGame(size: Int) {
        state = LinkRules.fresh(size)
        store.set("link", LinkState.serializer(), state)
    }

    /** Rotate node [i] by [dir] quarter-turns. Returns whether a turn was spent. */
    fun rotate(
        i: Int,
        dir: Int,
    ): Boolean {
        // A finished puzzle ignores turns and reports that none was spent.
        if (state.done) return false
        val rot = state.rot.toMutableList()
        // Adding 4 keeps the result in 0..3 for a negative dir: 0 with dir -1 gives (0 - 1 + 4) %
        // 4 = 3.
        rot[i] = (rot[i] + dir + 4) % 4
        var next = state.copy(rot = rot, moves = state.moves + 1)
        if (LinkRules.analyse(next).solved) {
            next = next.copy(done = true)
            val key = next.n.toString()
            // A missing or zero best counts as unset, so the first solve always records; best 12
            // solved in 9 becomes 9.
            if ((best[key] ?: 0) == 0 || next.moves < best.getValue(key)) best[key] = next.moves
            store.set("link.best", BEST, best)
        }
        state = next
        store.set("link", LinkState.serializer(), state)
        return true
    }
}
