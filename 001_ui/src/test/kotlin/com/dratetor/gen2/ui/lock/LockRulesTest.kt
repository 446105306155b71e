package com.dratetor.gen2.ui.lock

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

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
}
