package com.dratetor.gen2.ui.daybook

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * A window of days: a day, a week from Monday, a calendar month, or any span the
 * user picks. [end] matters only for [PeriodUnit.CUSTOM].
 */
data class Period(val unit: PeriodUnit, val anchor: LocalDate, val end: LocalDate = anchor) {

    val from: LocalDate
        get() =
            when (unit) {
                PeriodUnit.DAY, PeriodUnit.CUSTOM -> anchor
                // MONDAY has ordinal 0, so this walks back to Monday: a Wednesday, ordinal 2, goes
                // back two days.
                PeriodUnit.WEEK -> anchor.minus(DatePeriod(days = anchor.dayOfWeek.ordinal - DayOfWeek.MONDAY.ordinal))
                PeriodUnit.MONTH -> LocalDate(anchor.year, anchor.month, 1)
            }

    val to: LocalDate
        get() =
            when (unit) {
                PeriodUnit.DAY -> anchor
                PeriodUnit.CUSTOM -> end
                PeriodUnit.WEEK -> from.plus(DatePeriod(days = 6))
                // The day before the next month starts is the last day of this one.
                PeriodUnit.MONTH -> from.plus(DatePeriod(months = 1)).minus(DatePeriod(days = 1))
            }

    /** Length of the window in days, both ends included. */
    private val days get() = to.toEpochDays() - from.toEpochDays() + 1

    /** Negative [steps] go back. A custom span steps by its own length. */
    fun step(steps: Int): Period =
        when (unit) {
            PeriodUnit.DAY -> Period(unit, anchor.plus(DatePeriod(days = steps)))
            // Both ends move by the length times steps: the 1st–3rd stepped once becomes the
            // 4th–6th.
            PeriodUnit.CUSTOM -> copy(
                anchor = LocalDate.fromEpochDays(from.toEpochDays() + days * steps),
                end = LocalDate.fromEpochDays(to.toEpochDays() + days * steps),
            )
            PeriodUnit.WEEK -> Period(unit, from.plus(DatePeriod(days = 7 * steps)))
            // Stepping from the 1st rather than the anchor keeps the result on the 1st of a month.
            PeriodUnit.MONTH -> Period(unit, from.plus(DatePeriod(months = steps)))
        }

    /** The same kind of window moved to hold [day]; a custom span ends on it. */
    fun around(day: LocalDate): Period =
        if (unit == PeriodUnit.CUSTOM)
            /**
             * Keeps the span's length: a five-day span around the 10th becomes the 6th to the
             * 10th.
             */
            copy(
                anchor = LocalDate.fromEpochDays(day.toEpochDays() - days + 1),
                end = day,
            )
        else
            Period(unit, day)

    /** Whether [day] falls within this window. */
    fun holds(day: LocalDate): Boolean = day >= from && day <= to

    val label: String
        get() =
            when (unit) {
                // Indexed by ordinal, so WEEKDAYS must start on Monday.
                PeriodUnit.DAY -> "${WEEKDAYS[anchor.dayOfWeek.ordinal]} ${dayMonth(anchor)} ${anchor.year}"
                PeriodUnit.CUSTOM ->
                    if (from == to) "${dayMonth(from)} ${from.year}"
                    else if (from.year == to.year) "${dayMonth(from)} – ${dayMonth(to)} ${to.year}"
                    // A span crossing the new year names both years.
                    else "${dayMonth(from)} ${from.year} – ${dayMonth(to)} ${to.year}"
                PeriodUnit.WEEK -> "${dayMonth(from)} – ${dayMonth(to)} ${to.year}"
                // Likewise MONTHS_LONG must start with January.
                PeriodUnit.MONTH -> "${MONTHS_LONG[from.month.ordinal]} ${from.year}"
            }
}
