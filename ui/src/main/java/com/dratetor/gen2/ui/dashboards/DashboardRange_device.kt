package com.dratetor.gen2.ui.dashboards

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.number
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/** The device's current time zone, looked up on each access. */
private val localZone: TimeZone
    get() = TimeZone.currentSystemDefault()

/**
 * Local-timezone start of the day/month/year containing [now] for a
 * `now/<unit>` expression.
 */
public fun startOfLocal(now: Long, unit: String): Long {
    // Take the date in the device zone first so day, month and year boundaries follow local
    // midnight.
    val today = Instant.fromEpochMilliseconds(now).toLocalDateTime(localZone).date
    val start = when (unit) {
        "M" -> LocalDate(today.year, today.month, 1)
        "y" -> LocalDate(today.year, 1, 1)
        else -> today
    }
    // atStartOfDayIn gives the first instant of that date even if local midnight is skipped.
    return start.atStartOfDayIn(localZone).toEpochMilliseconds()
}

/**
 * Parse a Grafana instant: a zoned ISO-8601 instant (`...Z` / `+02:00`),
 * a local `yyyy-MM-ddTHH:mm[:ss]` wall-clock time, or a date (start of
 * day in UTC). Returns epoch ms, or null when unparseable.
 */
public fun parseInstant(text: String): Long? {
    val trimmed = text.trim()
    // Each runCatching returns from parseInstant on success. Zoned text is tried first, and
    // date-only text falls to UTC rather than the local zone.
    runCatching { return Instant.parse(trimmed).toEpochMilliseconds() }
    runCatching { return LocalDateTime.parse(trimmed).toInstant(localZone).toEpochMilliseconds() }
    runCatching { return LocalDate.parse(trimmed).atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds() }
    return null
}

/** `datetime-local` string (`yyyy-MM-ddTHH:mm`) local wall-clock -> ms. */
public fun fromLocalInput(value: String): Long? {
    // A cleared field yields null without a parse attempt.
    if (value.isEmpty()) return null
    return runCatching {
        LocalDateTime.parse(value).toInstant(localZone).toEpochMilliseconds()
    }.getOrNull()
}

/** Epoch ms -> `datetime-local` string in local time (`yyyy-MM-ddTHH:mm`). */
public fun toLocalInput(millis: Long): String {
    val t = Instant.fromEpochMilliseconds(millis).toLocalDateTime(localZone)
    fun pad(n: Int): String = n.toString().padStart(2, '0')
    // Two-digit padding turns month 3 and hour 9 into 03 and 09. Seconds are dropped.
    return "${t.year}-${pad(t.month.number)}-${pad(t.day)}T${pad(t.hour)}:${pad(t.minute)}"
}
