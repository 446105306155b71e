/*
 * Adapts Game.newGame so it can be passed as an (Int) -> Unit.
 */
package com.dratetor.gen2.ui.lock

internal class GamePanelNewGameRef(private val game: Game) : (Int) -> Unit {
    override fun invoke(size: Int) = game.newGame(size)
}
