/*
 * Checks the default values of new date fields and how list cells show timestamps.
 */
package com.dratetor.gen2.ui.format

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FormatsTest {
    @Test
    fun newEntryDatesStartFromTheWallClockOfTheZone() {
        // 2024-03-05T23:07:09Z is already the 6th in Tokyo.
        val at = 1709680029000L
        assertEquals("2024-03-05T00:00", Formats.defaultValue(true, FieldDefault.TODAY, "UTC", at))
        assertEquals("2024-03-05T23:07", Formats.defaultValue(true, FieldDefault.NOW, "UTC", at))
        // A date-only field takes its day from Tokyo's wall clock, which is already the next day.
        assertEquals("2024-03-06", Formats.defaultValue(false, FieldDefault.NOW, "Asia/Tokyo", at))
        assertEquals("2024-03-05 23:07", Formats.listText("2024-03-05T23:07:09.5"))
        // Text that is not an ISO timestamp is shown unchanged.
        assertEquals("05/03/2024", Formats.listText("05/03/2024"))
    }
}
