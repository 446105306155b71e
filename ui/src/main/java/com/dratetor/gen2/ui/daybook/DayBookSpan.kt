package com.dratetor.gen2.ui.daybook

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/** A length of [count] [unit]s (day, week, month, otherwise year). */
data class DayBookSpan(val count: Int, val unit: String) {
    val label: String
        get() = "$count $unit${if (count == 1) "" else "s"}"

    /** The last day of a span that starts on [from]. */
    fun last(from: LocalDate): LocalDate {
        // Any other unit counts as years.
        val span = when (unit) {
            "day" -> DatePeriod(days = count)
            "week" -> DatePeriod(days = 7 * count)
            "month" -> DatePeriod(months = count)
            else -> DatePeriod(years = count)
        }
        // The end is inclusive, the day before the next span starts, so one week from a Monday
        // ends on Sunday.
        return from.plus(span).minus(DatePeriod(days = 1))
    }
}
