package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The visible conversation, folded from stored turns and from the events that stream in.
 *
 * The same fold serves both the stored turns and the turns that arrive live.
 */
class ChatTranscript {

    private val held = mutableListOf<ChatItem>()
    private val answers = HashMap<String, String>()

    /** What has been said, in order. */
    val items: List<ChatItem> get() = held.toList()

    /** Preview outcomes, by preview id. */
    val outcomes: Map<String, String> get() = answers.toMap()

    fun clear() {
        held.clear()
        answers.clear()
    }

    /** Replaces the conversation with a stored one, reading the turns back in order. */
    fun load(messages: List<StoredMessage>) {
        // Clearing first makes load a replacement, not an append.
        clear()
        messages.forEach { turn(it.content) }
    }

    /**
     * One turn of the stored conversation.
     *
     * Consecutive assistant turns fold into one answer. Tool results on other turns are written onto
     * the calls they belong to.
     */
    fun turn(content: JsonObject) {
        val role = content.string("role")
        val blocks = (content["blocks"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
        if (role == "assistant") {
            val parts = blocks.mapNotNull { block ->
                when (block.string("type")) {
                    "text" -> block.string("text")?.takeIf { it.isNotEmpty() }?.let { Part.Words(it) }
                    "tool_use" -> Part.Call(
                        id = block.string("id").orEmpty(),
                        name = block.string("name").orEmpty(),
                        input = block["input"] as? JsonObject ?: JsonObject(emptyMap()),
                    )
                    else -> null
                }
            }
            // A turn with no usable parts adds nothing, so the next assistant turn can still merge
            // into the earlier answer.
            if (parts.isNotEmpty()) {
                val last = held.lastOrNull()
                // Merging keeps consecutive assistant turns as one answer. Provider and model
                // change only when the new turn carries them.
                if (last is ChatItem.Answer) {
                    held[held.lastIndex] = last.copy(
                        parts = last.parts + parts,
                        provider = content.string("provider") ?: last.provider,
                        model = content.string("model") ?: last.model,
                    )
                } else {
                    held += ChatItem.Answer(
                        parts,
                        content.string("provider"),
                        content.string("model"),
                    )
                }
            }
        } else {
            // Each text block in a non-assistant turn becomes its own Asked item. That ends the
            // open answer, so later assistant content starts a new one.
            blocks.forEach { block ->
                when (block.string("type")) {
                    "tool_result" -> result(
                        id = block.string("id").orEmpty(),
                        text = block.string("text").orEmpty(),
                        isError = block.bool("isError"),
                        view = block["view"] as? JsonObject,
                    )
                    "note" -> note(block)
                    "text" -> block.string("text")?.let { asked(it) }
                }
            }
        }
    }

    /** Something you sent, plain, as you sent it. */
    fun asked(text: String) {
        held += ChatItem.Asked(text)
    }

    /** Streamed text, appended to the open answer. */
    fun text(delta: String) {
        // Skipping empty deltas avoids opening an empty answer.
        if (delta.isEmpty()) return
        val answer = answer()
        val parts = answer.parts
        val last = parts.lastOrNull()
        held[held.lastIndex] = answer.copy(
            parts = if (last is Part.Words) {
                // Deltas extend the trailing words, so a streamed reply stays one block. After a
                // call, new text starts a fresh block.
                parts.dropLast(1) + Part.Words(last.text + delta)
            } else {
                parts + Part.Words(delta)
            },
        )
    }

    /** The model beginning a tool call. */
    fun call(id: String, name: String, input: JsonObject) {
        val answer = answer()
        held[held.lastIndex] = answer.copy(parts = answer.parts + Part.Call(id, name, input))
    }

    /** A tool's outcome, written onto the call that asked, wherever it sits. */
    fun result(id: String, text: String, isError: Boolean, view: JsonObject?) {
        // Searches newest first, so a repeated id updates the call in the latest answer holding
        // it. A result whose id matches no call is dropped.
        for (i in held.indices.reversed()) {
            val item = held[i] as? ChatItem.Answer ?: continue
            val at = item.parts.indexOfFirst { it is Part.Call && it.id == id }
            if (at < 0) continue
            val call = item.parts[at] as Part.Call
            val parts = item.parts.toMutableList()
            parts[at] = call.copy(result = CallResult(text, isError, view))
            held[i] = item.copy(parts = parts)
            return
        }
    }

    /** A line of its own, apart from any answer; records the preview outcome when it carries one. */
    fun note(block: JsonObject) {
        val previewId = block.string("previewId")
        val outcome = block.string("outcome")
        // A preview outcome is recorded only when both fields exist. A later note for the same
        // preview replaces it.
        if (previewId != null && outcome != null) answers[previewId] = outcome
        held += ChatItem.Noted(
            text = block.string("text").orEmpty(),
            previewId = previewId,
            outcome = outcome,
            view = block["view"] as? JsonObject,
        )
    }

    /**
     * Callers overwrite held[held.lastIndex] with the updated answer. This only works because the
     * answer returned here is always the last item, appended if needed.
     */
    private fun answer(): ChatItem.Answer {
        val last = held.lastOrNull()
        if (last is ChatItem.Answer) return last
        val fresh = ChatItem.Answer(emptyList())
        held += fresh
        return fresh
    }
}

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
