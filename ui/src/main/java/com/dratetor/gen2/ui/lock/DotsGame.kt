/*
 * Runs a dots game against the computer and keeps it as Compose state, so the UI redraws when the
 * state changes. The current game is saved under "dots" after each change, and the won, lost and
 * drawn tally is saved under "dots.record". DotsRules holds the move logic, and DotsGeometry maps
 * edge ids to positions.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class DotsGame(private val store: GameStore) : Game {
    var state by mutableStateOf(loadState())
    /**
     * This reads the board size from state, so it must stay declared after state.
     */
    var geometry by mutableStateOf(DotsGeometry(state.b))
    var again by mutableStateOf(false) // closed a square on the last move
    private var record = store.get("dots.record", DotsRecord.serializer()) ?: DotsRecord()

    override val sizes = DotsRules.SIZES

    /**
     * A saved game is used only if DotsRules.valid accepts it. Otherwise a fresh 3-by-3 board is
     * created and saved at once.
     */
    private fun loadState(): DotsState = store.get("dots", DotsState.serializer())
        ?.takeIf { DotsRules.valid(it) }
        ?: DotsRules.fresh(3, null).also { store.set("dots", DotsState.serializer(), it) }

    override val size get() = state.b

    override val score get() =
        "You ${state.score[0]} · ${state.score[1]} Computer"

    override val status: String
        get() {
            val (you, cpu) = state.score
            // Turn 0 means the game is over, 1 means the player's move, and any other value means
            // the computer's move.
            return when (state.turn) {
                0 -> {
                    val tail =
                        "Won ${record.won}, lost ${record.lost}" +
                        if (record.drawn > 0) ", drawn ${record.drawn}." else "."
                    val verdict = when {
                        you > cpu -> "You win, $you to $cpu! "
                        cpu > you -> "The computer wins, $cpu to $you. "
                        else -> "A draw, $you all. "
                    }
                    verdict + tail
                }
                1 -> if (again) "Square! Go again." else "Your move."
                else -> if (again) "The computer closed a square and goes again…"
                        else "The computer is thinking…"
            }
        }

    override fun newGame(size: Int) {
        // Geometry is rebuilt for the new size, and the old state is handed to DotsRules.fresh.
        geometry = DotsGeometry(size)
        state = DotsRules.fresh(size, state)
        again = false
        store.set("dots", DotsState.serializer(), state)
    }

    fun play(e: Int, who: Int) {
        // An edge that already has an owner is ignored, so tapping it again changes nothing.
        if (state.owner[e] != 0) return
        val (next, moreTurns) = DotsRules.play(geometry, state, e, who)
        again = moreTurns
        // Turn 0 after the move means this move ended the game. The tally is updated and saved
        // here, so a 5 to 4 finish adds one win.
        if (next.turn == 0) {
            val (you, cpu) = next.score
            record = when {
                you > cpu -> record.copy(won = record.won + 1)
                cpu > you -> record.copy(lost = record.lost + 1)
                else -> record.copy(drawn = record.drawn + 1)
            }
            store.set("dots.record", DotsRecord.serializer(), record)
        }
        state = next
        store.set("dots", DotsState.serializer(), state)
    }
}
