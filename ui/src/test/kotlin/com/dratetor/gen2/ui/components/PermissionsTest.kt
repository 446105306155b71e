/*
 * Exercises the helpers behind a group's permission lines. toggled steps a screen's level up or
 * down by editing a LineRow list, and levelOf reads the level back. grantableScreens parses the
 * server's screen list. staleGrants and matches select lines and screens by screen pid and by
 * search text. New lines get their keys from the counter in next.
 */
package com.dratetor.gen2.ui.components

import com.dratetor.gen2.ui.composite.lines.LineRow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PermissionsTest {
    /**
     * One composite screen with pid f1 and three levels, each tied to its codes; the MASTER case
     * below expects the last of them, DELETE.
     */
    private val screen = GrantableScreen(
        "SALES", "f1", "Sales", GrantKind.COMPOSITE,
        listOf(GrantLevel.VIEW to listOf("A"), GrantLevel.EDIT to listOf("B"), GrantLevel.DELETE to listOf("C")),
    )
    /**
     * Gives toggled a key for each line it creates; each call returns the current value and then
     * raises it, starting at 100.
     */
    private var keys = 100
    private fun next() = keys++

    @Test
    fun boxesStepUpAndDownAndASavedGrantIsDeletedNotDropped() {
        // None held: pressing EDIT grants EDIT on a new line.
        val granted = toggled(emptyList(), screen, GrantLevel.EDIT, ::next)
        assertEquals(GrantLevel.EDIT, levelOf(screen, granted, master = false))
        // EDIT held: pressing EDIT again drops to VIEW; pressing VIEW then clears the unsaved line.
        val lowered = toggled(granted, screen, GrantLevel.EDIT, ::next)
        assertEquals(GrantLevel.VIEW, levelOf(screen, lowered, master = false))
        assertEquals(emptyList<LineRow>(), toggled(lowered, screen, GrantLevel.VIEW, ::next))
        // A saved line is marked removed instead, so the save deletes it.
        val saved = listOf(LineRow(1, pid = "L1", values = mapOf(SCREEN_FIELD to "f1", LEVEL_FIELD to "VIEW")))
        val cleared = toggled(saved, screen, GrantLevel.VIEW, ::next)
        assertTrue(cleared.single().removed)
        assertNull(levelOf(screen, cleared, master = false))
        // The MASTER group holds the last level whatever its lines say.
        assertEquals(GrantLevel.DELETE, levelOf(screen, cleared, master = true))
    }

    @Test
    fun unknownKindsAreDroppedAndLinesForUngrantableScreensAreStale() {
        // SALES carries a level ODD that is not a GrantLevel, and screen X has an unknown kind, so
        // the checks below expect both to vanish.
        val rows = Json.parseToJsonElement(
            """[{"code":"SALES","pid":"f1","label":"Sales","kind":"COMPOSITE","levels":[{"level":"VIEW","codes":["A"]},{"level":"ODD","codes":[]}]},
               {"code":"X","pid":"f2","label":"X","kind":"SOMETHING","levels":[]}]""",
        ) as JsonArray
        val screens = grantableScreens(rows)
        assertEquals(listOf("SALES"), screens.map { it.code })
        assertEquals(listOf(GrantLevel.VIEW), screens.single().levels.map { it.first })
        val lines = listOf(
            LineRow(1, pid = "L1", values = mapOf(SCREEN_FIELD to "f1")),
            LineRow(2, pid = "L2", values = mapOf(SCREEN_FIELD to "gone")),
            LineRow(3, pid = "L3", removed = true, values = mapOf(SCREEN_FIELD to "gone too")),
        )
        assertEquals(listOf(2), staleGrants(lines, screens).map { it.key })
        // The query " sal " must match Sales despite the spaces and the case, and the empty query
        // must match the screen.
        assertTrue(matches(screens.single(), " sal ") && matches(screens.single(), "") && !matches(screens.single(), "buy"))
    }
}
