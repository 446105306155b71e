package com.dratetor.gen2.ui.platform

import kotlinx.datetime.TimeZone

/**
 * Device-reader actuals. The picker list is built by filtering the platform's
 * full zone set to the zones whose first path segment is one of the standard
 * geographic areas, then sorting — names like "Asia/Kolkata".
 */
private val AREAS = listOf(
    "Africa", "America", "Antarctica", "Arctic", "Asia",
    "Atlantic", "Australia", "Europe", "Indian", "Pacific",
)

fun readerTimeZone(): String {
    val id = TimeZone.currentSystemDefault().id
    // Ids without '/', such as "UTC", give "" instead, since timeZoneIds never lists such ids.
    return if (id.contains('/')) id else ""
}

/**
 * The trailing '/' in the prefix test means an area must be the whole first segment, as in
 * "Asia/Kolkata".
 */
fun timeZoneIds(): List<String> =
    TimeZone.availableZoneIds
        .filter { id -> '/' in id && AREAS.any { id.startsWith("$it/") } }
        .sorted()

fun appVersion(): String? = "0.1.0"

var versionHiddenForCapture: Boolean = false

fun versionHidden(): Boolean = versionHiddenForCapture
