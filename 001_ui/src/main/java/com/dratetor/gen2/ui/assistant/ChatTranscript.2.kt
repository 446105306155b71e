package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** A raw JSON field as a string, tolerant of a missing or non-primitive value. */
internal fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString || it.contentOrNull != null }?.contentOrNull

/**
 * A missing key, a non-primitive value or anything other than a true or false literal reads as
 * false, so callers cannot tell absent from false.
 */
internal fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true

/** An optional JSON array of objects, skipping any non-object entries. */
internal fun JsonElement?.objects(): List<JsonObject> =
    (this as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/** Flattens a JSON element into readable, comma-separated text. */
internal fun JsonElement.asText(): String = when (this) {
    is JsonPrimitive -> contentOrNull ?: ""
    is JsonArray -> joinToString(", ") { it.asText() }
    is JsonObject -> entries.joinToString(", ") { "${it.key}: ${it.value.asText()}" }
}

/** A short, human summary of a tool call, never raw JSON. */
internal fun describeCall(name: String, input: JsonObject): String {
    // A JSON null yields null through contentOrNull, so the generic fallback wording is used
    // instead of the text "null".
    val screen = input["screen"]?.jsonPrimitive?.contentOrNull
    val id = input["id"]?.jsonPrimitive?.contentOrNull
    // Unknown tool names fall through to "Used <name>", so every call still gets a summary.
    return when (name) {
        "whoami" -> "Checked who you are and today's date"
        "list_screens" -> "Read the menu"
        "describe_screen" -> "Looked at " + (screen ?: "a screen")
        "search" -> {
            // For screen "Orders" and query "late" this gives "Searched Orders for “late”". With
            // no query the phrase is dropped.
            val query = input["query"]?.jsonPrimitive?.contentOrNull
            "Searched " + (screen ?: "a list") + (query?.let { " for “$it”" } ?: "")
        }

        "get" -> "Read " + (id ?: "a record") + (screen?.let { " in $it" } ?: "")
        "save" -> "Prepared changes to " + (screen ?: "records")
        "delete" -> "Prepared deletes in " + (screen ?: "records")
        "import" -> "Prepared an import into " + (screen ?: "a list")
        "export" -> "Started an export"
        "job_status" -> "Checked the export"
        "run_report" -> "Made a report"
        "scout" -> "Asked Scout"
        "guide" -> "Read TickTalk's guide"
        "run_action" -> "Prepared " + (input["action"]?.jsonPrimitive?.contentOrNull ?: "an action") + (screen?.let { " on $it" } ?: "")
        else -> "Used $name"
    }
}
