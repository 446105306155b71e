// The backend's stand-in: a plain stand-in for a language model. No model can be had here, so the
// assistant's turns are answered by fixed rules: a screen named in the prompt is searched with the
// other words (a single hit is then read in full); a change asked for, with write access, is
// staged as a save. It reads what the tools return and writes its answer from that, in pieces.
package com.dratetor.gen2.server

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** A tool call the model asks for. */
class ToolCall(val id: String, val name: String, val input: JsonObject)

/** What a tool gave back: the text the model reads, whether it failed, and the view the app shows. */
class ToolOutcome(val call: ToolCall, val text: String, val isError: Boolean, val view: JsonObject? = null)

/** The model's next step: the tools to call, or, with none, its answer. */
class ModelStep(val calls: List<ToolCall>, val text: String = "") {
    /** The answer as it streams: a few words at a time. */
    val pieces: List<String> get() = Regex("\\S+\\s*").findAll(text).map { it.value }.chunked(3) { it.joinToString("") }.toList()
}

object StandInModel {
    const val PROVIDER = "standin"
    val models = listOf("stand-in-rules")

    private val change = Regex("""\b(?:set|change|update)\s+(?:the\s+)?(.+?)\s+(?:of|for|on)\s+(.+?)\s+to\s+(.+)""", RegexOption.IGNORE_CASE)
    private val stopWords = (
        "a an the in on of for to at by with from about is are was were be what which who where when how show " +
            "me my list find search look all any there please tell give i you it its and or do does can could would rows row named called"
        ).split(' ').toSet()

    /** The next step of a turn, from the prompt, the tools on offer and what the tools gave so far. */
    fun next(prompt: String, tools: Set<String>, done: List<ToolOutcome>): ModelStep {
        val asked = change.find(prompt)
        if (asked != null && "save" !in tools) {
            return say("I may only read your data. To let me prepare this change, choose “Read and change” in the assistant's settings.")
        }
        val listed = done.result("list_screens") ?: return call("list_screens")
        if (listed.isError) return say("I could not read your screens: ${listed.text}")
        val screens = parse(listed.text).jsonArray.map { it.jsonObject }
        val (screen, named) = screens.mapNotNull { s -> named(prompt, s)?.let { s to it } }.maxByOrNull { it.second.length }
            ?: return say("Which screen shall I look in? You may ask about " + screens.joinToString { it.str("label").orEmpty() } + ".")
        val label = screen.str("label")
        if (asked == null) {
            val query = words(prompt, named)
            val found = done.result("search") ?: return call("search", screen, "query" to JsonPrimitive(query))
            if (found.isError) return say("I could not search $label: ${found.text}")
            val rows = parse(found.text).jsonObject["rows"]!!.jsonArray.map { it.jsonObject }
            if (rows.size == 1) {
                val read = done.result("get") ?: return call("get", screen, "id" to rows[0]["id"]!!)
                if (read.isError) return say("I could not read it: ${read.text}")
                val row = parse(read.text).jsonObject
                return say("**${row.str("label")}** in $label:\n\n" + fields(row).joinToString("\n") { (k, v) -> "- $k: $v" })
            }
            val total = parse(found.text).jsonObject.int("total") ?: rows.size
            val what = if (query.isEmpty()) "" else " for “$query”"
            if (rows.isEmpty()) return say("I found nothing in $label$what.")
            return say(
                "I found $total in $label$what:\n\n" + rows.joinToString("\n") { r ->
                    "- **${r.str("label")}**: " + fields(r).joinToString(", ") { (k, v) -> "$k $v" }
                } + if (total > rows.size) "\n\nThose are the first ${rows.size}; say more to narrow it." else "",
            )
        }
        val (fieldText, target, value) = asked.destructured
        val described = done.result("describe_screen") ?: return call("describe_screen", screen)
        if (described.isError) return say("I could not look at $label: ${described.text}")
        val fields = parse(described.text).jsonObject["fields"]!!.jsonArray.map { it.jsonObject }.filter { it.bool("changeable") }
        val field = fields.firstOrNull { f -> listOf("label", "name").any { f.str(it).equals(fieldText.trim(), true) } }
            ?: return say("I can't change “${fieldText.trim()}” in $label. I can change: " + fields.joinToString { it.str("label").orEmpty() } + ".")
        val query = words(target, named)
        val found = done.result("search") ?: return call("search", screen, "query" to JsonPrimitive(query))
        if (found.isError) return say("I could not search $label: ${found.text}")
        val rows = parse(found.text).jsonObject["rows"]!!.jsonArray.map { it.jsonObject }
        if (rows.size != 1) {
            return say(
                if (rows.isEmpty()) "I found nothing in $label for “$query”, so I changed nothing."
                else "${rows.size} rows in $label match “$query”: " + rows.joinToString { it.str("label").orEmpty() } + ". Say which one.",
            )
        }
        val saved = done.result("save") ?: return call(
            "save", screen, "id" to rows[0]["id"]!!,
            "changes" to JsonObject(mapOf(field.str("name")!! to JsonPrimitive(value.trim().trimEnd('.').trim('"', '“', '”', '\'')))),
        )
        return say(if (saved.isError) "I could not prepare that change: ${saved.text}" else "${saved.text} It is made only when you press Confirm.")
    }

    private fun List<ToolOutcome>.result(name: String): ToolOutcome? = lastOrNull { it.call.name == name }

    private fun parse(text: String): JsonElement = wire.parseToJsonElement(text)

    private fun say(text: String) = ModelStep(emptyList(), text)

    private fun call(name: String, screen: JsonObject? = null, vararg input: Pair<String, JsonElement>) =
        ModelStep(listOf(ToolCall("call_" + newPid().take(8), name, JsonObject(listOfNotNull(screen?.let { "screen" to it["screen"]!! }).toMap() + input))))

    /** The longest of the screen's names that the prompt holds (a plural too), or null. */
    private fun named(prompt: String, screen: JsonObject): String? =
        listOfNotNull(screen.str("label"), screen.str("screen")?.replace(Regex("([a-z])([A-Z])"), "$1 $2"))
            .flatMap { listOf(it, it.removeSuffix("s")) }
            .filter { Regex("\\b" + Regex.escape(it) + "s?\\b", RegexOption.IGNORE_CASE).containsMatchIn(prompt) }
            .maxByOrNull { it.length }

    /** The words of [text] left for a search: without the screen's name and the small words. */
    private fun words(text: String, screen: String): String {
        val named = screen.lowercase().split(' ').flatMap { listOf(it, it + "s") }.toSet()
        return Regex("[\\p{L}\\p{N}][\\p{L}\\p{N}'-]*").findAll(text).map { it.value }
            .filter { it.lowercase() !in stopWords && it.lowercase() !in named }.joinToString(" ")
    }

    private fun fields(row: JsonObject): List<Pair<String, String>> =
        (row["fields"] as? JsonObject).orEmpty().map { (k, v) -> k to ((v as? JsonPrimitive)?.content ?: v.toString()) }
}
