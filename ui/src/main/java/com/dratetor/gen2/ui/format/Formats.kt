package com.dratetor.gen2.ui.format

import kotlin.text.Regex

/**
 * Date and date-time text: how stored values read in list rows, and the starting value of a new
 * entry's date or date-time field.
 */
object Formats {
    const val LIST_DATE_FORMAT = "yyyy-MM-dd"
    const val LIST_DATETIME_FORMAT = "yyyy-MM-dd HH:mm"

    /**
     * How a stored date or date-time reads in the list rows: a value in one of the stored shapes comes
     * out in the list pattern, and anything else is shown as it was stored rather than invented.
     */
    fun listText(stored: String): String {
        // Cheap reject before the regexes: a date is 10 characters, and 31 or more is shown as
        // stored, so a long fraction is never parsed.
        if (stored.length < LIST_DATE_FORMAT.length || stored.length >= LIST_DATE_FORMAT.length + 21) return stored
        return STORED_DATE.matchEntire(stored)?.let {
            val g = it.groupValues
            // A date has no clock fields, so they are filled with "00" to keep six numerals for
            // the renderer.
            renderDate(listOf(g[1], g[2], g[3], "00", "00", "00"))
        } ?: STORED_DATETIME.matchEntire(stored)?.let {
            val g = it.groupValues
            // A date-time stored without seconds reads as second 00; a fraction is dropped.
            renderDateTime(listOf(g[1], g[2], g[3], g[4], g[5], g[6].ifEmpty { "00" }))
        } ?: stored
    }

    /**
     * A new entry's starting value for [token], from the wall clock at [at] in [timeZone] (the
     * device's own zone when null or blank): the date, followed for a date-time by midnight for
     * [FieldDefault.TODAY] or the current time for [FieldDefault.NOW].
     */
    fun defaultValue(
        dateTime: Boolean,
        token: FieldDefault,
        timeZone: String?,
        at: Long = nowMillis(),
    ): String {
        // A null zone becomes blank, which zoneOrReader reads as the device's own zone.
        val now = wallClock(at, timeZone ?: "")
        return when (token) {
            // Midnight is written without seconds, a shape STORED_DATETIME accepts.
            FieldDefault.TODAY -> if (dateTime) "${now.date}T00:00" else now.date
            FieldDefault.NOW -> if (dateTime) "${now.date}T${now.time}" else now.date
        }
    }

    // The list patterns, compiled to renderers once rather than interpreted on every row.
    private val renderDate: List<String>.() -> String = compile(LIST_DATE_FORMAT)
    private val renderDateTime: List<String>.() -> String = compile(LIST_DATETIME_FORMAT)

    // The stored shapes: an ISO local date, and an ISO local date-time to the minute, with an
    // optional second and fraction.
    private val STORED_DATE = Regex("""^(\d{4})-(\d\d)-(\d\d)$""")
    /**
     * When seconds are absent, group 6 reads as an empty string in groupValues, which listText
     * replaces with "00".
     */
    private val STORED_DATETIME = Regex("""^(\d{4})-(\d\d)-(\d\d)T(\d\d):(\d\d)(?::(\d\d)(?:\.\d+)?)?$""")

    /**
     * Compile a pattern of yyyy, yy, MM, dd, HH, mm and ss tokens into a renderer over the year, month,
     * day, hour, minute and second numerals, in that order.
     */
    private fun compile(pattern: String): List<String>.() -> String {
        // One part per token or literal run, joined in order. In the alternation, yyyy comes
        // before yy so a four-letter year is matched whole.
        val parts = ArrayList<(List<String>) -> String>()
        var cursor = 0
        "yyyy|yy|MM|dd|HH|mm|ss".toRegex().findAll(pattern).forEach {
            // Text between tokens, such as "-" or "T", is copied unchanged.
            if (it.range.first > cursor) pattern.substring(cursor, it.range.first).let { l -> parts.add { _ -> l } }
            val index = when (it.value) {
                "yyyy", "yy" -> 0
                "MM" -> 1
                "dd" -> 2
                "HH" -> 3
                "mm" -> 4
                else -> 5
            }
            // yy keeps the last two digits of the year, so 2024 renders as 24.
            val short = it.value == "yy"
            parts.add { g -> if (short) g[index].takeLast(2) else g[index] }
            cursor = it.range.last + 1
        }
        // Literal text after the last token is kept as well.
        if (cursor < pattern.length) pattern.substring(cursor).let { l -> parts.add { _ -> l } }
        return { parts.joinToString("") { p -> p(this) } }
    }
}
