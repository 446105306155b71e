package com.dratetor.gen2.ui.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Reads the server's version document: a "latest" object mapping installer names to versions,
 * and an optional "minimum" version. Non-primitive entries and a blank minimum are ignored.
 */
fun parseLatestVersions(json: String): LatestVersions {
    // Malformed JSON or a non-object root throws.
    val root = Json.parseToJsonElement(json).jsonObject
    val installers = (root["latest"] as? JsonObject)
        ?.mapNotNull { (name, version) ->
            (version as? JsonPrimitive)?.contentOrNull?.let { name to it }
        }
        ?.toMap()
        ?: emptyMap()
    val minimum = (root["minimum"] as? JsonPrimitive)?.contentOrNull?.takeUnless { it.isBlank() }
    return LatestVersions(minimum, installers)
}

/**
 * Compares dotted version strings part by part; missing or non-numeric parts count as 0.
 * Returns a negative number, zero or a positive number.
 */
fun compareVersions(a: String, b: String): Int {
    // A part like "2-beta" counts as 0.
    val left = a.trim().split('.').map { it.toIntOrNull() ?: 0 }
    val right = b.trim().split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(left.size, right.size)) {
        // Numeric comparison makes "1.10" newer than "1.9"; padding with 0 makes "1.0" equal "1".
        val difference = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
        if (difference != 0) return difference
    }
    return 0
}

/**
 * Decides what, if anything, is worth telling the user.
 */
fun judgeUpdate(current: String, installer: String?, latest: LatestVersions): UpdateState {
    // Only a strictly newer entry for this installer is offered; a null or unlisted installer
    // offers nothing.
    val newer = installer
        ?.let { latest.installers[it] }
        ?.takeIf { compareVersions(it, current) > 0 }
    // This does not depend on the installer: a version below the floor is required even when
    // nothing is offered.
    val mandatory = latest.minimum != null && compareVersions(current, latest.minimum) < 0
    return UpdateState(
        current = current,
        installer = installer,
        available = newer,
        required = mandatory,
        minimum = latest.minimum,
    )
}
