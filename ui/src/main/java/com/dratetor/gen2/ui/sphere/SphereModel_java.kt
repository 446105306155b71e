package com.dratetor.gen2.ui.sphere

import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** [raw] formatted for the default locale; falls back to [raw] when it cannot be parsed. */
internal fun localeText(raw: String, kind: LocaleKind): String = when (kind) {
    LocaleKind.NUMBER, LocaleKind.COUNT -> {
        // NaN and infinities parse as doubles but are left as the raw text, not formatted.
        val value = raw.toDoubleOrNull()?.takeIf { it.isFinite() }
        value?.let {
            NumberFormat.getNumberInstance().apply {
                // NUMBER keeps at most 2 fraction digits and COUNT 3, so "1234.5678" as NUMBER
                // reads "1,234.57" in an English locale.
                maximumFractionDigits = if (kind == LocaleKind.NUMBER) 2 else 3
            }.format(it)
        } ?: raw
    }
    LocaleKind.DATE -> runCatching {
        // A 10-character value is read as a bare ISO date; longer ones go through moment, so zoned
        // timestamps shift to the system zone first.
        val date = if (raw.length == 10) LocalDate.parse(raw) else moment(raw).toLocalDate()
        date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT))
    }.getOrDefault(raw)
    LocaleKind.DATETIME -> runCatching {
        moment(raw).format(
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        )
    }.getOrDefault(raw)
}

/** Parse an offset date-time, an instant, a bare date-time or a bare date into the system zone. */
private fun moment(raw: String): LocalDateTime {
    val zone = ZoneId.systemDefault()
    // If every parse fails, LocalDate.parse throws; localeText catches that and returns the raw
    // text.
    return runCatching { OffsetDateTime.parse(raw).atZoneSameInstant(zone).toLocalDateTime() }
        .recoverCatching { Instant.parse(raw).atZone(zone).toLocalDateTime() }
        .recoverCatching { LocalDateTime.parse(raw) }
        .getOrElse { LocalDate.parse(raw).atStartOfDay() }
}
