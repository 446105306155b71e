package com.dratetor.gen2.ui.composite.lines

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** One line row: a key plus its column values and labels, nested rows and lock. */
data class LineRow(
    val key: Int,
    val pid: String = "",
    val lock: JsonElement? = null,
    val removed: Boolean = false,
    val values: Map<String, String> = emptyMap(),
    val labels: Map<String, String> = emptyMap(),
    val rows: Map<String, JsonObject> = emptyMap(),
) {
    /**
     * A column missing from values reads as an empty string, never null, so callers need no null
     * check.
     */
    fun value(column: String): String = values[column].orEmpty()
}
