package com.dratetor.gen2.ui.dashboards

import com.dratetor.gen2.ui.format.nowMillis

/** Quick range presets offered in the range dropdown. */
public val QUICK_RANGES: List<RangeChoice> = listOf(
    RangeChoice("now-24h", "Last 24 hours", GrafanaRange("now-24h", "now")),
    RangeChoice("now-7d", "Last 7 days", GrafanaRange("now-7d", "now")),
    RangeChoice("now-2w", "Last 2 weeks", GrafanaRange("now-2w", "now")),
    RangeChoice("now-30d", "Last 30 days", GrafanaRange("now-30d", "now")),
    RangeChoice("now-90d", "Last 90 days", GrafanaRange("now-90d", "now")),
    RangeChoice("now/d", "Today so far", GrafanaRange("now/d", "now")),
    RangeChoice("now/M", "This month so far", GrafanaRange("now/M", "now")),
    RangeChoice("now/y", "This year so far", GrafanaRange("now/y", "now")),
)

/** Key for a custom range. */
public const val CUSTOM: String = "custom"

/**
 * Compute the ordered range-dropdown choices for [dashboard] and the
 * currently active key.
 */
public fun choicesFor(dashboard: DashboardSpec): Pair<List<RangeChoice>, String> {
    val range = if (dashboard.from != null && dashboard.to != null) {
        GrafanaRange(dashboard.from, dashboard.to)
    } else {
        null
    }
    // Data-class equality matches the exact from/to strings. A null range, when either bound is
    // unset, never matches because every preset has a range.
    val match = QUICK_RANGES.firstOrNull { it.range == range }
    if (match != null) return QUICK_RANGES to match.key
    // Synthetic "default" choice carries the dashboard's own
    // from/to label, placed ahead of the quick presets.
    val label = if (range == null) "Dashboard default" else "${range.from} to ${range.to}"
    // Unmatched dashboards get a "default" choice first in the list, and it becomes the active
    // key.
    val own = RangeChoice("default", label, range)
    return (listOf(own) + QUICK_RANGES) to own.key
}

private val UNIT_MS = mapOf(
    's' to 1_000L,
    'm' to 60_000L,
    'h' to 3_600_000L,
    'd' to 86_400_000L,
    'w' to 604_800_000L,
)

/**
 * Resolve a Grafana time expression to epoch ms, or null if it cannot
 * be parsed. Handles epoch-ms, `now`, `now-<N><unit>`, and `now/<unit>`
 * (calendar-aligned).
 */
public fun resolveRange(expression: String, now: Long = nowMillis()): Long? {
    // The isNotEmpty check is needed because all() is true for an empty string. Digit strings
    // beyond Long range yield null.
    if (expression.isNotEmpty() && expression.all { it.isDigit() }) return expression.toLongOrNull()
    if (expression == "now") return now
    Regex("""^now-(\d+)([smhdw])$""").matchEntire(expression)?.let { m ->
        val n = m.groupValues[1].toLong()
        val unit = m.groupValues[2][0]
        // The regex limits unit to the UNIT_MS keys, so getValue cannot throw. Example: now-2w
        // gives now - 2 * 604_800_000 = now - 1_209_600_000.
        return now - n * UNIT_MS.getValue(unit)
    }
    // Calendar-aligned units: d is day, M is month, y is year. Anything else falls through to
    // null.
    Regex("""^now/([dMy])$""").matchEntire(expression)?.let { m ->
        return startOfLocal(now, m.groupValues[1])
    }
    return null
}
