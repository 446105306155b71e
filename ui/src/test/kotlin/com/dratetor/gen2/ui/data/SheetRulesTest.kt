package com.dratetor.gen2.ui.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The batch sheet's rules: locked keys, pastes, moves and which rows a save sends. */
class SheetRulesTest {
    private val columns = listOf(
        SheetColumn("Code", key = true, required = true),
        SheetColumn("Name"),
        SheetColumn("Created (Ignored)", readOnly = true),
    )

    @Test
    fun loadedRowsKeepTheirKeysAndOnlyChangedRowsAreSent() {
        val sheet = SheetModel(SheetData(columns, listOf(listOf("A", "Alpha", "x"), listOf("B", "Beta"), listOf("C", "Gamma")), listOf(false, false, true)), update = true)
        assertFalse(sheet.editable(0, 0))
        assertTrue(sheet.editable(2, 0)) // a skipped row may fix its key
        assertFalse(sheet.editable(3, 2))
        sheet.set(1, 1, "Beta 2")
        // Unchanged row 0 stays home; the padded cell of row 1 counts as unchanged; skipped row 2 is resent.
        assertEquals(listOf(listOf("B", "Beta 2", ""), listOf("C", "Gamma", "")), sheet.rowsToSend())
    }

    @Test
    fun aHeaderLinePastesByColumnNameAndAnOversizedPasteChangesNothing() {
        val sheet = SheetModel(SheetData(columns), update = false)
        assertEquals(null, sheet.paste(0, 0, "Name\tCreated\tCode\nOne\tignored\tK1\nTwo\t\tK2"))
        assertEquals(listOf(listOf("K1", "One", ""), listOf("K2", "Two", "")), sheet.rowsToSend())
        val big = (1..PASTE_ROWS + 1).joinToString("\n") { "k$it" }
        assertNotNull(sheet.paste(5, 0, big))
        assertEquals(2, sheet.rowsToSend().size)
        // A positional paste lands from the focused cell onward.
        sheet.paste(2, 1, "Three\tlost")
        assertEquals(listOf("", "Three", ""), sheet.rowsToSend().last())
    }

    @Test
    fun movingPastTheLastRowAddsOneAndSkipsReadOnlyCells() {
        val sheet = SheetModel(SheetData(columns, listOf(listOf("A", "Alpha"))), update = true)
        sheet.move(0, 1, 1)
        assertEquals(SheetCell(1, 0), sheet.focusTarget)
        assertEquals(2, sheet.rowCount)
        sheet.move(1, 0, -1)
        assertEquals(SheetCell(0, 1), sheet.focusTarget)
    }
}
