/*
 * Turns a JSON legal file into a LegalSet tree of documents, sections and blocks, and splits
 * annotated strings into InlinePart values or flattens them to prose. parseLegalSet walks root,
 * documents, sections and blocks, and block() picks each block's kind. Optional fields fall back
 * to "" or an empty list, but missing required structure throws. plainText uses the set to resolve
 * document titles and the email.
 */
package com.dratetor.gen2.ui.legal

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Parses the structured legal file into a [LegalSet]. */
fun parseLegalSet(json: String): LegalSet {
    // jsonObject throws unless the root is an object, and getValue throws if "documents",
    // "sections" or "blocks" is absent.
    val root = Json.parseToJsonElement(json).jsonObject
    return LegalSet(
        version = root.text("version"),
        date = root.text("date"),
        email = root.text("email"),
        groups = root.strings("groups"),
        documents = root.getValue("documents").jsonArray.map { el ->
            val obj = el.jsonObject
            LegalDocument(
                id = obj.text("id"),
                title = obj.text("title"),
                group = obj.text("group"),
                summary = obj.text("summary"),
                sections = obj.getValue("sections").jsonArray.map { sec ->
                    val s = sec.jsonObject
                    LegalSection(
                        heading = s.text("heading"),
                        blocks = s.getValue("blocks").jsonArray.map { it.block() },
                    )
                },
            )
        },
    )
}

/** A bare string is a paragraph; an object is keyed by its block kind. */
private fun JsonElement.block(): LegalBlock {
    // Any primitive, including a number or boolean, becomes a paragraph of its content.
    if (this is JsonPrimitive) return LegalBlock.Paragraph(content)
    val o = jsonObject
    // Keys are tested in this order, so an object with both "h" and "note" becomes a Heading;
    // unknown keys give an empty paragraph.
    return when {
        "h" in o -> LegalBlock.Heading(o.text("h"))
        "note" in o -> LegalBlock.Note(o.text("note"))
        "list" in o -> LegalBlock.Bullets(o.strings("list"))
        "steps" in o -> LegalBlock.Steps(o.strings("steps"))
        "table" in o -> {
            val t = o.getValue("table").jsonObject
            LegalBlock.Table(
                head = t.strings("head"),
                rows = t.getValue("rows").jsonArray.map { row ->
                    row.jsonArray.map { it.jsonPrimitive.content }
                },
            )
        }
        else -> LegalBlock.Paragraph("")
    }
}

/**
 * Absent keys and array or object values give "".
 */
private fun JsonObject.text(key: String): String =
    (this[key] as? JsonPrimitive)?.content ?: ""

/**
 * A non-primitive element inside the array makes jsonPrimitive throw.
 */
private fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()

// Document links ([[id]] / [[id|label]]), external links ([text](url)), the {email} placeholder and **bold** spans.
private val INLINE = Regex("""\[\[[a-z-]+(?:\|[^\]]+)?\]\]|\[[^\]]+\]\(https?://[^)\s]+\)|\{email\}|\*\*[^*]+\*\*""")
/**
 * Anchored at both ends so it re-reads one external-link token already matched by INLINE and
 * captures its text and URL.
 */
private val EXTERNAL = Regex("""^\[([^\]]+)\]\((https?://[^)\s]+)\)$""")

/** Splits a directive-annotated source text into [InlinePart]s. */
fun inlineParts(text: String): List<InlinePart> = buildList {
    var at = 0
    for (match in INLINE.findAll(text)) {
        // "See [[terms]] now" yields Plain("See "), Document("terms", null), Plain(" now").
        if (match.range.first > at) add(InlinePart.Plain(text.substring(at, match.range.first)))
        val token = match.value
        add(
            when {
                token.startsWith("[[") -> {
                    val inner = token.substring(2, token.length - 2)
                    InlinePart.Document(
                        id = inner.substringBefore('|'),
                        label = inner.substringAfter('|', "").ifEmpty { null },
                    )
                }
                // The bold body is parsed again, so links inside bold become nested parts.
                token.startsWith("**") -> InlinePart.Bold(inlineParts(token.substring(2, token.length - 2)))
                token == "{email}" -> InlinePart.Email
                else -> {
                    // Only INLINE's external-link branch reaches here, so the find succeeds.
                    val m = EXTERNAL.find(token)!!
                    InlinePart.External(m.groupValues[1], m.groupValues[2])
                }
            },
        )
        // range.last is inclusive, hence the +1.
        at = match.range.last + 1
    }
    if (at < text.length) add(InlinePart.Plain(text.substring(at)))
}

/** A directive-annotated text flattened to plain prose. */
fun plainText(text: String, set: LegalSet?): String = inlineParts(text).joinToString("") { it.plain(set) }

/**
 * A document shows its label, else the set's title for that id, else the raw id.
 */
private fun InlinePart.plain(set: LegalSet?): String = when (this) {
    is InlinePart.Plain -> text
    is InlinePart.Bold -> parts.joinToString("") { it.plain(set) }
    is InlinePart.Document -> label ?: set?.find(id)?.title ?: id
    is InlinePart.External -> text
    InlinePart.Email -> set?.email ?: ""
}
