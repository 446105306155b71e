package com.dratetor.gen2.ui.daybook

import com.dratetor.gen2.ui.DeviceServer
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DayBookRulesTest {
    @Test
    fun aCustomRangeMustRunForwardAndStayWithinTheLimit() {
        val from = LocalDate(2025, 1, 31)
        val months = DayBookSpan(3, "month")
        assertEquals("To is before From.", customProblem(from, LocalDate(2025, 1, 30), months))
        assertNull(customProblem(from, months.last(from), months))
        assertEquals(
            "At most ${months.label} at once: from 31 Jan 2025, up to ${dayMonthYear(months.last(from))}.",
            customProblem(from, months.last(from).let { LocalDate.fromEpochDays(it.toEpochDays() + 1) }, months),
        )
    }

    @Test
    fun rowsFoldIntoTheDeclaredGroupsThenTheirOwn() {
        fun row(code: String, group: String) = DayBookRow("Sale", "P$code", code, "Sales", group = group)
        val page = DayBookPage(
            groups = listOf(DayBookGroup("OPEN", "Open"), DayBookGroup("EMPTY", "Nothing here"), DayBookGroup("CANCELLED", "Cancelled")),
            rows = listOf(row("1", "CANCELLED"), row("2", ""), row("3", "OPEN"), row("4", "OPEN")),
        )
        val groups = pageGroups(page)
        assertEquals(listOf("Open", "Cancelled", "Documents"), groups.map { it.first.label })
        assertEquals(listOf("3", "4"), groups[0].second.map { it.code })
        assertEquals(1, groups[2].first.count)
    }

    @Test
    fun thePdfLinkNamesTheSelectionAndLeavesOutAnUnchosenPerson() {
        val spec = DayBookSpec("Day Book", "Day book", "day", listOf(DayBookTab("All sales")), "", null, null, "name")
        val day = Period(PeriodUnit.DAY, LocalDate(2025, 3, 5))
        assertEquals(
            DeviceServer.address + "reports/daybook/Day%20Book?tab=All%20sales&from=2025-03-05&to=2025-03-05&datedBy=POSTED",
            dayBookPdfUrl(spec, "All sales", day, DatedBy.POSTED, null),
        )
    }
}
