package com.dratetor.gen2.ui.daybook

import com.dratetor.gen2.ui.percentEncoded
import com.dratetor.gen2.ui.serverUrl

import kotlinx.datetime.LocalDate

/** Short weekday names, Monday first. */
internal val WEEKDAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/**
 * Indexed by month ordinal, so it needs all twelve entries with January first.
 */
private val MONTHS = listOf(
    "Jan", "Feb", "Mar", "Apr", "May", "Jun",
    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
)

internal val MONTHS_LONG = listOf(
    "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December",
)

/** "8 Jul": the day, then the short month name. */
internal fun dayMonth(day: LocalDate): String = "${day.day} ${MONTHS[day.month.ordinal]}"

/** "29 Nov 2024": [dayMonth] followed by the year. */
internal fun dayMonthYear(day: LocalDate): String = "${dayMonth(day)} ${day.year}"

/**
 * The problem with a custom range, or null when it is acceptable: `to` must not precede `from`
 * and must not lie beyond the last day [max] allows from `from`.
 */
internal fun customProblem(from: LocalDate, to: LocalDate, max: DayBookSpan): String? = when {
    // This is checked first, so a reversed range reports this problem rather than the length
    // limit.
    to < from -> "To is before From."
    // The limit is inclusive: a `to` equal to max.last(from) is accepted.
    to > max.last(from) ->
        "At most ${max.label} at once: from ${dayMonthYear(from)}, up to ${dayMonthYear(max.last(from))}."
    else -> null
}

/** "2025-09-01" to a date, tolerant of a stray time suffix; null when absent/unparseable. */
internal fun dayOf(stored: String?): LocalDate? =
    stored?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

/** "Dated 1 Sep · entered 9 Jul · posted 9 Jul" — the three document dates on one line. */
internal fun markText(row: DayBookRow): String =
    listOfNotNull(
        dayOf(row.date)?.let { "Dated ${dayMonth(it)}" },
        dayOf(row.entered)?.let { "entered ${dayMonth(it)}" },
        dayOf(row.posted)?.let { "posted ${dayMonth(it)}" },
    ).joinToString(" · ")

/**
 * The page's rows folded into the page's declared groups, in the order the groups are listed.
 * A group with no rows contributes nothing.
 *
 * Rows whose group is missing from [DayBookPage.groups] are not dropped: they are grouped by
 * their own [DayBookRow.group] value (labelled "Documents" when empty) and placed after the
 * known groups.
 */
internal fun pageGroups(page: DayBookPage): List<Pair<DayBookGroup, List<DayBookRow>>> {
    val byGroup: Map<String, List<DayBookRow>> = page.rows.groupBy { it.group }
    // Only groups that have rows are kept, because the lookup is null for a group with none. They
    // stay in the order of page.groups, not the order the rows arrive in.
    val named = page.groups.mapNotNull { group -> byGroup[group.group]?.let { group to it } }
    // groupBy keeps first-appearance order, so unlisted groups follow the order in which their
    // first row appears. Each count is set from the rows actually present.
    val unnamed = byGroup
        .filterKeys { key -> page.groups.none { it.group == key } }
        .map { (key, rows) ->
            DayBookGroup(key, key.ifEmpty { "Documents" }, count = rows.size) to rows
        }
    return named + unnamed
}

/**
 * The report's server-rendered PDF URL for this selection, built from the report name, `tab`,
 * the period's bounds, `datedBy` and, when given, `createdBy`. The report name, `tab` and
 * `createdBy` are percent-encoded.
 */
internal fun dayBookPdfUrl(
    spec: DayBookSpec,
    tab: String,
    period: Period,
    datedBy: DatedBy,
    createdBy: String?,
): String = buildString {
    append(serverUrl("reports/daybook/${spec.name.percentEncoded()}"))
    append("?tab=${tab.percentEncoded()}")
    append("&from=${period.from}")
    append("&to=${period.to}")
    append("&datedBy=${datedBy.name}")
    // A null createdBy leaves the parameter out entirely. An empty string still appends it.
    createdBy?.let { append("&createdBy=${it.percentEncoded()}") }
}
