package com.dratetor.gen2.ui.format

import kotlin.time.Instant
import kotlinx.datetime.IllegalTimeZoneException
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime

/** The calendar and wall-clock fields of [epochMillis] seen in [timeZone], or in the device's own zone when that is blank or unknown. */
internal fun wallClock(epochMillis: Long, timeZone: String): WallClock {
    // A zone id this device cannot read falls back to the device zone instead of throwing here.
    val local = Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(zoneOrReader(timeZone))
    // month.number counts from 1, so January is 1, not 0.
    return WallClock(local.year, local.month.number, local.day, local.hour, local.minute, local.second)
}

/** The zone named by [id]; a blank id, or one this device cannot read, reads as the device's own zone. */
fun zoneOrReader(id: String): TimeZone =
    if (id.isBlank()) TimeZone.currentSystemDefault()
    else try {
        TimeZone.of(id)
    } catch (notARealZone: IllegalTimeZoneException) {
        // An unknown or malformed id falls back to the device zone, so a bad stored id never fails
        // formatting.
        TimeZone.currentSystemDefault()
    }
