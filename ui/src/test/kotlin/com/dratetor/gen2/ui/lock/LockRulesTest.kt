package com.dratetor.gen2.ui.lock

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.random.Random

class LockRulesTest {
    @Test
    fun countdownRoundsUpAndShowsHoursOnlyWhenNeeded() {
        assertEquals("00:02", SessionClock.formatLeft(1001))
        assertEquals("00:00", SessionClock.formatLeft(-5000))
        assertEquals("30:00", SessionClock.formatLeft(SessionClock.TIMEOUT_MINUTES * 60_000L))
        assertEquals("1:02:05", SessionClock.formatLeft(3_725_000))
    }

    @Test
    fun closingASquareScoresAndKeepsTheTurn() {
        val geo = DotsGeometry(3)
        var s = DotsRules.fresh(3, null)
        // Box 0 is edges 0 (top), 3 (bottom), 12 (left) and 13 (right).
        for ((e, who) in listOf(0 to 1, 3 to 2, 12 to 1)) s = DotsRules.play(geo, s, e, who).first
        assertEquals(2, s.turn)
        // The computer takes the open box rather than a safe edge, closes it and goes again.
        assertEquals(13, DotsRules.choose(geo, s))
        val (after, again) = DotsRules.play(geo, s, 13, 2)
        assertTrue(again)
        assertEquals(listOf(0, 1), after.score)
        assertEquals(2, after.turn)
        assertEquals(13, after.last)
        // Drawing a drawn edge changes nothing.
        assertEquals(after to false, DotsRules.play(geo, after, 13, 1))
        // The next game is started by the other player.
        assertEquals(2, DotsRules.fresh(3, DotsRules.fresh(3, null)).first)
    }

    @Test
    fun aFullBoardEndsTheGame() {
        val geo = DotsGeometry(3)
        var s = DotsRules.fresh(3, null)
        for (e in geo.edges.indices) s = DotsRules.play(geo, s, e, if (s.turn == 2) 2 else 1).first
        assertEquals(0, s.turn)
        assertEquals(9, s.score.sum())
        assertFalse(s.owner.contains(0))
    }

    @Test
    fun aTurnBackLinksTheBoardWhichThenSaysSoAndTakesNoMoreTurns() {
        val game = LinkGame(GameStore("test.lockrules."))
        val base = LinkRules.tree(5, Random(7))
        // The tree as dealt is the solution; one tile is a quarter-turn off it.
        game.state = LinkState(5, base, List(25) { if (it == 0) 1 else 0 })
        assertFalse(game.analysis.solved)
        // A right press turns the tile back.
        assertTrue(game.rotate(0, -1))
        assertTrue(game.state.done)
        assertTrue(game.status.startsWith("Every node is linked, in 1 turn."))
        assertFalse(game.rotate(0, 1))
        assertEquals(1, game.state.moves)
    }
}
