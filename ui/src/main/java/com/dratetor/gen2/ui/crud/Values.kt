package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.common.DateKind
import com.dratetor.gen2.ui.format.Formats
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.format.nowMillis
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlin.math.abs
import kotlin.math.floor

private val FALLBACK_DISPLAY_FIELDS = listOf("code", "name")

/** The field holding a row's id. */
const val ID_FIELD = "pid"

/** The row's lock field, sent back with every save. */
const val LOCK_FIELD = "lck"

/** Follow a dotted [path] down the parsed JSON; null when it leads nowhere or to JSON null. */
fun JsonObject.at(path: String): JsonElement? {
    var current: JsonElement? = this
    for (hop in path.split('.')) {
        current = (current as? JsonObject)?.get(hop)
        // Stepping through a scalar or array ends the walk, because only objects have keys.
        if (current == null) return null
    }
    // A path that ends on JSON null counts the same as a missing one.
    return current.takeUnless { it is JsonNull }
}

/** A row's id, if it has one. */
fun JsonObject.pid(): String? = (get(ID_FIELD) as? JsonPrimitive)?.contentOrNull

/** [pid] and [at] in the plain-call form that many callers use. */
@JvmName("pidOf")
fun pid(row: JsonObject): String? = row.pid()
@JvmName("atPath")
fun at(row: JsonObject, path: String): JsonElement? = row.at(path)

private val DATE = Regex("\\d{4}-\\d{2}-\\d{2}")
private val DATE_TIME = Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2})?")

/** Checks a form value against its field: the message to show, or null when it is fine. */
internal fun problemWith(field: FieldSpec, raw: String): String? {
    val value = raw.trim()
    // Whitespace alone counts as empty, and emptiness is checked before the control's format.
    if (value.isEmpty()) return if (field.markedRequired) "${field.label} is required" else null
    return when (field.control) {
        Control.DATE -> if (!DATE.matches(value)) "A date: yyyy-mm-dd." else null
        Control.DATETIME -> if (!DATE_TIME.matches(value)) "A date and time: yyyy-mm-dd hh:mm." else null
        // Whole numbers must fit a Long, so "1.0" is rejected.
        Control.INTEGER -> if (value.toLongOrNull() == null) "A whole number." else null
        Control.DECIMAL -> if (value.toDoubleOrNull() == null) "A number." else null
        // A choice field with no options accepts any text.
        Control.CHOICE -> if (field.options.isNotEmpty() && value !in field.options) "One of the choices." else null
        else -> null
    }
}

/**
 * A JSON number as text: a whole value below 1e15 loses its trailing ".0", any other
 * number prints as a Double, and text that is not a finite number stays as it arrived.
 *
 * @param content the raw JSON-number text.
 */
internal fun jsNumber(content: String): String {
    // Non-numeric text such as an unquoted word is returned unchanged.
    val value = content.toDoubleOrNull() ?: return content
    if (value.isNaN() || value.isInfinite()) return content
    // Whole values print without a fraction: "3.0" gives "3" and "-0.0" gives "0". At 1e15 or
    // above, Double text is used instead, so 1e20 prints as "1.0E20".
    return if (value == floor(value) && abs(value) < 1e15) value.toLong().toString()
    else value.toString()
}

/**
 * A row's readable label: the non-empty values of its display fields (code and name when
 * none are given), else the first fallback field with content, else its pid.
 */
fun rowLabel(row: JsonObject, displayFields: List<String>): String {
    val keys = displayFields.ifEmpty { FALLBACK_DISPLAY_FIELDS }
    val parts = keys.mapNotNull { key ->
        (row.at(key) as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
    }
    if (parts.isNotEmpty()) return parts.joinToString(" ")
    // Unlike the first pass, this reads top-level keys only, and it takes the content as it stands
    // without trimming.
    for (key in FALLBACK_DISPLAY_FIELDS) {
        (row[key] as? JsonPrimitive)?.contentOrNull?.let { return it }
    }
    return row.pid().orEmpty()
}

/** [rowLabel] in the extension form that many callers use. */
@JvmName("rowLabelOf")
fun JsonObject.rowLabel(displayFields: List<String>): String = rowLabel(this, displayFields)

/**
 * How a value reads for a person.
 *
 * An object joins the non-empty texts of its fields other than the id, falling back to the
 * id. An array shows its size. A boolean or a checkbox reads Yes or No, a number goes through
 * [jsNumber], and a string shows its option label when the field has one.
 */
fun displayText(value: JsonElement?, field: FieldSpec? = null): String = when (value) {
    // JsonNull is itself a JsonPrimitive, so it must be caught here; the primitive branch would
    // print its content as "null".
    null, JsonNull -> ""
    is JsonObject ->
        value.entries.filter { it.key != ID_FIELD }
            .map { displayText(it.value) }
            .filter(String::isNotEmpty)
            .joinToString(" ")
            .ifEmpty { value.pid().orEmpty() }
    is JsonArray -> if (value.isEmpty()) "" else value.size.toString()
    is JsonPrimitive -> when {
        // A checkbox reads No for anything but a boolean true, including the string "true".
        field?.control == Control.CHECKBOX -> if (value.booleanOrNull == true) "Yes" else "No"
        // An unquoted true or false is read before the number branch, since both arrive as
        // non-string primitives.
        !value.isString && value.booleanOrNull != null -> if (value.booleanOrNull == true) "Yes" else "No"
        !value.isString -> jsNumber(value.content)
        field != null -> field.optionLabels[value.content] ?: value.content
        else -> value.content
    }
}

/**
 * Splits a cell recipe into segments: each group becomes its own aligned segment, and the
 * plain parts between groups run together into a left-aligned one.
 */
fun compose(parts: List<CellPart>, textOf: (String) -> String?): List<Segment> {
    val segments = mutableListOf<Segment>()
    val flat = mutableListOf<CellPart>()
    fun flush() {
        val text = if (flat.isEmpty()) "" else run(flat, textOf)
        if (text.isNotEmpty()) segments += Segment(Align.LEFT, text)
        flat.clear()
    }
    for (part in parts) {
        if (part is CellPart.Group) {
            // Plain parts gathered before a group are flushed first, so the segments keep the
            // recipe's order.
            flush()
            val text = run(part.parts, textOf)
            if (text.isNotEmpty()) segments += Segment(part.align, text)
        } else {
            flat += part
        }
    }
    flush()
    return segments
}

/**
 * Runs parts together into one text. When the parts ask for fields and none of them
 * prints, the whole run is blank.
 */
private fun run(parts: List<CellPart>, textOf: (String) -> String?): String {
    val out = StringBuilder()
    // Starting from a space means the first emitted part never gets a leading space, whatever its
    // space flag says.
    var last = ' '
    var gap = false
    var skipped = false
    var fields = 0
    var printed = 0
    fun emit(kind: Char, text: String, space: Boolean) {
        gap = gap || space
        // No space after a text part that followed a field which printed nothing.
        if (gap && last != ' ' && !(last == 't' && skipped)) out.append(' ')
        out.append(text)
        last = kind
        gap = false
        skipped = false
    }
    for (part in parts) {
        when (part) {
            is CellPart.Path -> {
                fields++
                val text = textOf(part.path)
                if (printable(text)) {
                    printed++
                    emit('f', text!!.trim(), part.space)
                } else {
                    skipped = true
                }
            }
            is CellPart.Text -> emit('t', part.text, part.space)
            is CellPart.Group -> {
                val text = run(part.parts, textOf)
                if (text.isNotEmpty()) emit('t', text, part.space)
            }
        }
    }
    // A recipe that asks for fields but gets none of them printing comes out blank, so its literal
    // text goes too. For example, "(" + field + ")" with an empty field gives "" and not "()".
    return if (fields > 0 && printed == 0) "" else out.toString()
}

/**
 * Blank text and the literal "NaN" count as nothing printed, so such a field is treated as skipped
 * rather than shown.
 */
private fun printable(text: String?) = text != null && text.isNotBlank() && text.trim() != "NaN"

/** The text one cell prints for [row]: its segments joined by spaces. */
fun cellText(context: CellContext, row: JsonObject, column: ColumnSpec): String =
    cellSegments(context, row, column).joinToString(" ") { it.text }

/** The segments one cell displays, already recipe-composed and catalogue-aware. */
fun cellSegments(context: CellContext, row: JsonObject, column: ColumnSpec): List<Segment> {
    val parts = column.parts
        // No recipe: the value's own text, dropped when it is empty.
        ?: return listOf(Segment(Align.LEFT, valueText(context, row, column.key, column.scale)))
            .filter { it.text.isNotEmpty() }
    // Recipe paths never get the column's scale. Unprintable text reaches run as null, so it
    // counts as a skipped field.
    return compose(parts) { path -> valueText(context, row, path, null).takeIf(::printable) }
}

/**
 * The text of the value at [path]: catalogue names where the context has them, money at
 * [scale], a plain string through the list formatting, anything else through [displayText].
 */
private fun valueText(context: CellContext, row: JsonObject, path: String, scale: Int?): String {
    val value = row.at(path)
    val named = context.namesOf(path)
    // Catalogue naming comes before everything else, including a value that is absent.
    if (named != null) return namedText(named, row, value, context.names)
    val scalar = value as? JsonPrimitive
    // A dotted path has no field spec of its own.
    val field = path.takeIf { '.' !in it }?.let(context.spec::field)
    return when {
        scalar == null || scalar is JsonNull -> displayText(value, field)
        // The scale applies to the primitive's content whether it is quoted or not.
        scale != null -> formatMoney(scalar.content, scale)
        // A string goes through the list formatting unless it is a choice.
        scalar.isString && field?.control != Control.CHOICE -> Formats.listText(scalar.content)
        else -> displayText(value, field)
    }
}

/** A row's title, from the display fields and the catalogues' spellings. */
fun rowTitle(spec: EntitySpec, row: JsonObject, names: EntityNames = EntityNames()): String {
    val labelled = spec.fields.filter { it.names == FieldNames.Entity && it.name in spec.displayFields }
    if (labelled.isEmpty()) return rowLabel(row, spec.displayFields)
    // Map plus lets the right side win, so only the catalogue-named display fields are replaced.
    val translated = JsonObject(
        row + labelled.associate { it.name to JsonPrimitive(namedText(FieldNames.Entity, row, row[it.name], names)) },
    )
    return rowLabel(translated, spec.displayFields)
}

/**
 * The display value of one field in the row detail: catalogue naming where the field has
 * it, a related row's label for a relationship, else [displayText].
 */
fun detailText(spec: EntitySpec, row: JsonObject, field: FieldSpec, names: EntityNames): String {
    val value = row.at(field.name)
    // A catalogue takes precedence over a relationship with the same name.
    field.names?.let { return namedText(it, row, value, names) }
    val relationship = spec.relationships.firstOrNull { it.name == field.name }
    if (relationship != null && value is JsonObject) return rowLabel(value, relationship.displayFields)
    return displayText(value, field)
}

/** The date-picker mode of a control, or null for one that isn't a date. */
fun dateKindOf(control: Control): DateKind? = when (control) {
    Control.DATE -> DateKind.DATE
    Control.DATETIME -> DateKind.DATETIME
    else -> null
}

/**
 * The text a [field]'s input starts with for [value]: a date cut to its first 10
 * characters, a timestamp to its first 16, a checkbox "true" or "false".
 */
fun controlValue(field: FieldSpec, value: JsonElement?): String {
    // A missing value, an object or an array leaves a checkbox unchecked and any other input
    // empty.
    val scalar = value as? JsonPrimitive ?: return if (field.control == Control.CHECKBOX) "false" else ""
    if (scalar is JsonNull) return if (field.control == Control.CHECKBOX) "false" else ""
    return when (field.control) {
        // The first 10 characters are the yyyy-mm-dd the DATE check accepts, and 16 keep
        // yyyy-mm-ddThh:mm, dropping seconds and anything after them.
        Control.DATE -> scalar.content.take(10)
        Control.DATETIME -> scalar.content.take(16)
        Control.CHECKBOX -> (scalar.booleanOrNull == true).toString()
        // A string stays as it is; a JSON number goes through the same formatting the table shows.
        Control.INTEGER, Control.DECIMAL ->
            if (scalar.isString) scalar.content else jsNumber(scalar.content)
        else -> scalar.content
    }
}

/**
 * The starting text of a new row's fields, references aside: each field's default,
 * else "false" for a checkbox and blank for the rest.
 */
fun newValues(spec: EntitySpec, timeZone: String?, at: Long? = null): Map<String, String> =
    spec.fields.filter { it.control != Control.REFERENCE }.associate {
        val default = it.default
        // Passing at gives every default the same instant; without it, each default reads the
        // clock on its own.
        val seed = if (default != null) Formats.defaultValue(it.control == Control.DATETIME, default, timeZone, at ?: nowMillis())
        else if (it.control == Control.CHECKBOX) "false" else ""
        it.name to seed
    }

/**
 * The JSON to save for [row] (null for a new one): its id and lock, the fields the form
 * asks for, the picked references and the link lists.
 */
fun buildInput(
    spec: EntitySpec,
    row: JsonObject?,
    values: Map<String, String>,
    picked: Map<String, String>,
    links: Map<String, List<String>> = emptyMap(),
): JsonObject = buildJsonObject {
    if (row != null) {
        row[ID_FIELD]?.let { put(ID_FIELD, it) }
        // The lock is left out when it is absent or JSON null.
        row[LOCK_FIELD]?.takeUnless { it is JsonNull }?.let { put(LOCK_FIELD, it) }
    }
    spec.fields.filter { it.asks(row == null) }.forEach { field ->
        val text = values[field.name].orEmpty()
        // A blank or unparsable value is left out entirely rather than sent as null. For example,
        // "12x" in an integer field is not sent.
        inputValue(field, text)?.let { put(field.name, it) }
    }
    // Owned and kept keys are never sent from picks, and an empty pick is skipped.
    spec.foreignKeys.filter { !it.owned && !it.kept }.forEach { key ->
        picked[key.name]?.takeIf(String::isNotEmpty)?.let { pid ->
            put(key.name, buildJsonObject { put("pid", pid) })
        }
    }
    // Every listed link set goes in as an array of id objects, an empty list as an empty array.
    links.forEach { (name, pids) ->
        put(name, buildJsonArray {
            pids.forEach { pid -> add(buildJsonObject { put("pid", pid) }) }
        })
    }
}

/** One value as the repository takes it; null when it is left out. */
private fun inputValue(field: FieldSpec, raw: String): JsonElement? {
    // A checkbox is always sent, and it is true only for exactly "true".
    if (field.control == Control.CHECKBOX) return JsonPrimitive(raw == "true")
    // A password goes through untrimmed.
    val value = if (field.control == Control.PASSWORD) raw else raw.trim()
    // A whitespace-only password is kept, since it was not trimmed.
    if (value.isEmpty()) return null
    return when (field.control) {
        Control.INTEGER -> value.toLongOrNull()?.let(::JsonPrimitive)
        Control.DECIMAL -> value.toDoubleOrNull()?.let(::JsonPrimitive)
        else -> JsonPrimitive(value)
    }
}

/** A label from a camelCase name: words split at capitals, each capitalized. */
internal fun toLabel(name: String): String =
    name.replace(Regex("([A-Z])"), " $1").trim()
        .split(Regex("\\s+")).filter(String::isNotEmpty)
        .joinToString(" ") { it.first().uppercase() + it.drop(1).lowercase() }

/** Lenient scalar read for stats maps. */
internal fun JsonElement.intOrZero(): Int =
    (this as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0

@JvmName("intOrZeroOf")
internal fun intOrZero(value: JsonElement): Int = value.intOrZero()
