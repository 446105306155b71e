/*
 * Sealed contract for games with selectable sizes, score and status text, restarted through
 * newGame.
 */
package com.dratetor.gen2.ui.lock

sealed interface Game {
    val size: Int

    val sizes: List<Pair<Int, String>>

    val score: String

    val status: String

    fun newGame(size: Int)
}
