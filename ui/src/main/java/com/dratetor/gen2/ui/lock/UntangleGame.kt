package com.dratetor.gen2.ui.lock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class UntangleGame(private val store: GameStore) : Game {
    /**
     * A stored game that fails validation is replaced by a fresh 8-node game, which is saved at
     * once.
     */
    var state by mutableStateOf(
        store.get("untangle", UntangleState.serializer())?.takeIf(UntangleRules::valid)
            ?: UntangleRules.fresh(8).also { store.set("untangle", UntangleState.serializer(), it) },
    )
    /**
     * Best move counts per puzzle size, keyed by n as text; 0 or absent means no record yet.
     */
    private val best = store.get("untangle.best", BEST)?.toMutableMap() ?: mutableMapOf()

    override val sizes = UntangleRules.SIZES
    override val size get() = state.n
    val crossings get() = UntangleRules.crossings(state.pts, state.edges)
    override val score get() = state.moves.plural("move", "moves")
    override val status get() = if (state.done)
        "Untangled in ${state.moves.plural("move", "moves")}. Your best here: ${best[state.n.toString()]}."
    else "${crossings.second.plural("crossing", "crossings")} left."

    override fun newGame(size: Int) {
        state = UntangleRules.fresh(size)
        store.set("untangle", UntangleState.serializer(), state)
    }

    /** Drop node [i] where it is. */
    fun move(i: Int, x: Int, y: Int) {
        // This only updates memory; the state is persisted when the drag ends in letGo.
        val pts = state.pts.toMutableList().also { it[i] = listOf(x, y) }
        state = state.copy(pts = pts)
    }

    /** Finish a drag. Only a node that actually moved costs a move, and a tangle that comes
     *  out on its own is noted — the same event whether the drag did it or it was simply a
     *  shape that was untangled all along. */
    fun letGo(moved: Boolean) {
        val s = if (moved) state.copy(moves = state.moves + 1) else state
        // crossings reads the current points, which s shares; the !s.done check records a solve
        // only once.
        if (!s.done && crossings.second == 0) {
            val solved = s.copy(done = true)
            val key = solved.n.toString()
            if ((best[key] ?: 0) == 0 || solved.moves < best.getValue(key)) best[key] = solved.moves
            store.set("untangle.best", BEST, best)
            state = solved
        } else {
            state = s
        }
        store.set("untangle", UntangleState.serializer(), state)
    }
}
