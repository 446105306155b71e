package com.dratetor.gen2.ui.scout

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Scout's draft model: the query and stored definition a draft becomes, the
 * draft read back from a definition, and the plain words it is described in.
 */

// ─── Page sizes ─────────────────────────────────────────────────────────────

val PAGE_SIZES = listOf(10, 25, 50, 100)

const val DEFAULT_PAGE_SIZE = 25

/**
 * These are appended to every kind except LIST, which words emptiness its own way.
 */
private val EMPTY_CHOICES: List<OperatorChoice> = listOf(
    OperatorChoice("EMPTY", "is empty", Operator.EMPTY),
    OperatorChoice("NOT_EMPTY", "is not empty", Operator.NOT_EMPTY),
)

/** Date units with their singular and plural words. */
val UNITS: List<UnitWords> = listOf(
    UnitWords(DateUnit.DAY, "day", "days"),
    UnitWords(DateUnit.WEEK, "week", "weeks"),
    UnitWords(DateUnit.MONTH, "month", "months"),
    UnitWords(DateUnit.YEAR, "year", "years"),
)

/** Periods with the words shown for them. */
val PERIODS: List<Pair<Period, String>> = listOf(
    Period.TODAY to "today",
    Period.YESTERDAY to "yesterday",
    Period.THIS_WEEK to "this week",
    Period.LAST_WEEK to "last week",
    Period.THIS_MONTH to "this month",
    Period.LAST_MONTH to "last month",
    Period.THIS_QUARTER to "this quarter",
    Period.LAST_QUARTER to "last quarter",
    Period.THIS_YEAR to "this year",
    Period.LAST_YEAR to "last year",
)

/** Buckets with the words shown for them. */
val BUCKETS: List<Pair<Bucket, String>> = listOf(
    Bucket.DAY to "day",
    Bucket.WEEK to "week",
    Bucket.MONTH to "month",
    Bucket.QUARTER to "quarter",
    Bucket.YEAR to "year",
)

/** Total functions with the words shown for them. */
val FUNCTIONS: List<Pair<Fn, String>> = listOf(
    Fn.COUNT to "Count",
    Fn.SUM to "Sum",
    Fn.AVG to "Average",
    Fn.MIN to "Lowest",
    Fn.MAX to "Highest",
)

/** The key a total's result column arrives under: `FN:path`. */
private val MEASURE_KEY = Regex("^(COUNT|SUM|AVG|MIN|MAX):(.*)$")

// ─── Rules ──────────────────────────────────────────────────────────────────

/**
 * Whether a condition is filled in enough to send: empty checks always are; a
 * time window needs a period, or a count of at least one and a unit; other
 * comparisons need their values, none of them blank.
 */
fun isComplete(condition: Condition): Boolean {
    if (condition.op == Operator.EMPTY || condition.op == Operator.NOT_EMPTY) return true
    if (condition.op == Operator.WITHIN) {
        val w = condition.within ?: return false
        if (w.period == null) {
            // `last` wins over `next`. When neither is set the count is 0, which fails the check
            // below.
            val count = w.last ?: w.next ?: 0
            if (count < 1 || w.unit == null) return false
        }
        return true
    }
    val needed = if (condition.op == Operator.BETWEEN) 2 else 1
    if (condition.values.size < needed) return false
    // Only the first one or two values are checked. Values past that count are not checked for
    // blanks.
    return condition.values.take(needed).all { it.isNotBlank() }
}

/**
 * The totals this draft will ask for: the chosen ones, or a single count when
 * none were chosen.
 */
fun effectiveMeasures(draft: Draft): List<Measure> =
    if (draft.measures.isEmpty()) listOf(Measure(fn = Fn.COUNT)) else draft.measures

/**
 * The sort lines a draft will send.
 */
fun usableOrder(draft: Draft): List<Order> =
    if (!draft.summarise) {
        // Without a summary there are no totals or buckets to sort by, so only plain path sorts
        // are kept.
        draft.orderBy.filter { it.fn == null && it.path != null && it.bucket == null }
    } else {
        draft.orderBy.filter { o ->
            if (o.fn != null) {
                // Only a total this draft actually asks for can be sorted by.
                effectiveMeasures(draft).any { it.fn == o.fn && (it.path ?: "") == (o.path ?: "") }
            } else {
                // A group sort must match a chosen group on both path and bucket. A bucketed sort
                // on an unbucketed group is dropped.
                draft.groupBy.any { it.path == o.path && it.bucket == o.bucket }
            }
        }
    }

// ─── The query ──────────────────────────────────────────────────────────────

/**
 * The query sent for this draft.
 */
fun toQuery(draft: Draft): JsonObject = buildJsonObject {
    put("table", draft.table)
    put("include", strings(draft.include))
    // A summary carries no row columns.
    put("columns", strings(if (draft.summarise) emptyList() else draft.columns))
    // Incomplete conditions are dropped without error. With none complete, `where` is an empty
    // array.
    put("where", JsonArray(draft.where.filter { isComplete(it) }.map { conditionJson(it) }))
    put("groupBy", JsonArray(if (draft.summarise) draft.groupBy.map { groupJson(it) } else emptyList()))
    put("measures", JsonArray(if (draft.summarise) effectiveMeasures(draft).map { measureJson(it) } else emptyList()))
    put("orderBy", JsonArray(usableOrder(draft).map { orderJson(it) }))
}

/**
 * The definition to store: the query plus its page size, with each sent
 * condition carrying the labels of its values, if it has any.
 */
fun toDefinition(draft: Draft): String {
    val query = toQuery(draft)
    val complete = draft.where.filter { isComplete(it) }
    val where = JsonArray(
        complete.mapIndexed { i, condition ->
            val sent = (query["where"] as JsonArray)[i] as JsonObject
            val labels = condition.labels
            if (labels.isNullOrEmpty()) sent
            else JsonObject(sent + ("labels" to strings(labels)))
        },
    )
    // pageSize goes only into the stored definition, never into the query.
    return Json.encodeToString(
        JsonObject.serializer(),
        JsonObject(query + ("where" to where) + ("pageSize" to JsonPrimitive(draft.pageSize))),
    )
}

// ─── The definition, read back ──────────────────────────────────────────────

/**
 * Read a stored definition back into a draft, to reopen it. A definition that
 * is not a JSON object, or a total or condition missing its function or
 * comparison, is refused.
 */
fun fromDefinition(json: String): Draft {
    val raw = Json.parseToJsonElement(json) as? JsonObject
        ?: throw IllegalArgumentException("A scout is a JSON object.")

    val groupBy = (raw["groupBy"] as? JsonArray).orEmpty().map {
        // An entry that is not an object throws ClassCastException, not IllegalArgumentException.
        val g = it as JsonObject
        Group(text(g["path"]) ?: "", g["bucket"].enumOf<Bucket>())
    }

    val measures = (raw["measures"] as? JsonArray).orEmpty().map {
        val m = it as JsonObject
        val fn = m["fn"].enumOf<Fn>()
            ?: throw IllegalArgumentException("A total without its function.")
        Measure(fn, text(m["path"]))
    }

    // Only a whole number is kept here; a size outside PAGE_SIZES falls back
    // to the default below.
    val rawPage = raw["pageSize"]
    // Both 25 and "25" are accepted, and so is 25.0. A value like 25.5 or "ten" gives null, and a
    // whole number outside PAGE_SIZES, such as 30, also ends up as DEFAULT_PAGE_SIZE.
    val pageSize: Int? = text(rawPage)?.toDoubleOrNull()?.takeIf { it % 1.0 == 0.0 }?.toInt()

    val table = text(raw["table"]) ?: ""
    val include = (raw["include"] as? JsonArray).orEmpty().map { text(it) ?: "" }
    val columns = (raw["columns"] as? JsonArray).orEmpty().map { text(it) ?: "" }

    val where = (raw["where"] as? JsonArray).orEmpty().map {
        val c = it as JsonObject
        val path = text(c["path"]) ?: ""
        val op = c["op"].enumOf<Operator>()
            ?: throw IllegalArgumentException("A condition without its comparison.")
        // A null value reads back as "".
        val values = (c["values"] as? JsonArray).orEmpty().map { text(it) ?: "" }

        var within: Within? = null
        (c["within"] as? JsonObject)?.let { w ->
            within = Within(
                last = intOf(w["last"]),
                next = intOf(w["next"]),
                unit = w["unit"].enumOf<DateUnit>(),
                period = w["period"].enumOf<Period>(),
            )
        }

        // Labels saved beside the values, if any.
        val labels = (c["labels"] as? JsonArray)?.map { text(it) ?: "" }
        // labels stays null when absent. toDefinition treats null and empty alike.
        Condition(path, op, values, within, labels)
    }

    val orderBy = (raw["orderBy"] as? JsonArray).orEmpty().map {
        val o = it as JsonObject
        Order(
            path = text(o["path"]),
            bucket = o["bucket"].enumOf<Bucket>(),
            fn = o["fn"].enumOf<Fn>(),
            direction = o["direction"].enumOf<Direction>() ?: Direction.ASC,
        )
    }

    // Whether the draft summarises is not stored. It is inferred here, and the inference holds
    // because toQuery always sends at least a count for a summary, so a summary never stores an
    // empty measures list.
    val summarise = groupBy.isNotEmpty() || measures.isNotEmpty()

    return Draft(
        table = table,
        include = include,
        columns = columns,
        where = where,
        summarise = summarise,
        groupBy = groupBy,
        measures = measures,
        orderBy = orderBy,
        pageSize = pageSize?.takeIf { it in PAGE_SIZES } ?: DEFAULT_PAGE_SIZE,
    )
}

private fun strings(values: List<String>): JsonArray = JsonArray(values.map { JsonPrimitive(it) })

private fun conditionJson(c: Condition): JsonObject = buildJsonObject {
    put("path", c.path)
    put("op", c.op.name)
    // These comparisons carry no values of their own.
    val bare = c.op == Operator.WITHIN || c.op == Operator.EMPTY || c.op == Operator.NOT_EMPTY
    // The values are trimmed. isComplete has already refused blank ones, so a sent value is never
    // empty.
    put("values", strings(if (bare) emptyList() else c.values.map { it.trim() }))
    // A window left over from another comparison is not sent.
    if (c.op == Operator.WITHIN && c.within != null) {
        put("within", withinJson(c.within))
    }
}

private fun withinJson(w: Within): JsonObject = buildJsonObject {
    w.last?.let { put("last", it) }
    w.next?.let { put("next", it) }
    w.unit?.let { put("unit", it.name) }
    w.period?.let { put("period", it.name) }
}

private fun groupJson(g: Group): JsonObject = buildJsonObject {
    put("path", g.path)
    g.bucket?.let { put("bucket", it.name) }
}

private fun measureJson(m: Measure): JsonObject = buildJsonObject {
    put("fn", m.fn.name)
    m.path?.let { put("path", it) }
}

private fun orderJson(o: Order): JsonObject = buildJsonObject {
    put("direction", o.direction.name)
    o.path?.let { put("path", it) }
    o.bucket?.let { put("bucket", it.name) }
    o.fn?.let { put("fn", it.name) }
}

/** The text of a primitive, the JSON of anything else, or null for a missing or null value. */
private fun text(element: JsonElement?): String? =
    if (element == null || element == JsonNull) null
    else if (element is JsonPrimitive) element.contentOrNull
    else element.toString()

/**
 * Fractions truncate toward zero, so "2.7" gives 2. Out-of-range values clamp, so "1e12" gives
 * Int.MAX_VALUE.
 */
private fun intOf(element: JsonElement?): Int? = text(element)?.toDoubleOrNull()?.toInt()

/** The constant of [E] named by this element's text, or null. */
private inline fun <reified E : Enum<E>> JsonElement?.enumOf(): E? {
    val name = text(this) ?: return null
    // Matching is exact and case-sensitive. An unknown name gives null rather than an exception.
    return enumValues<E>().firstOrNull { it.name == name }
}

// ─── Conditions that say what they are ──────────────────────────────────────

/** The comparisons offered for a kind of column, in plain words. */
fun operatorChoices(kind: ScoutKind): List<OperatorChoice> = when (kind) {
    ScoutKind.TEXT -> listOf(
        OperatorChoice("CONTAINS", "contains", Operator.CONTAINS),
        OperatorChoice("EQ", "is", Operator.EQ),
        OperatorChoice("NE", "is not", Operator.NE),
        OperatorChoice("STARTS_WITH", "starts with", Operator.STARTS_WITH),
        OperatorChoice("ENDS_WITH", "ends with", Operator.ENDS_WITH),
        OperatorChoice("IN", "is one of", Operator.IN),
    ) + EMPTY_CHOICES
    ScoutKind.NUMBER -> listOf(
        OperatorChoice("EQ", "=", Operator.EQ),
        OperatorChoice("NE", "≠", Operator.NE),
        OperatorChoice("GT", ">", Operator.GT),
        OperatorChoice("GTE", "≥", Operator.GTE),
        OperatorChoice("LT", "<", Operator.LT),
        OperatorChoice("LTE", "≤", Operator.LTE),
        OperatorChoice("BETWEEN", "is between", Operator.BETWEEN),
    ) + EMPTY_CHOICES
    ScoutKind.DATE, ScoutKind.DATETIME -> listOf(
        OperatorChoice("WITHIN_LAST", "is in the last", Operator.WITHIN, WithinChoice.LAST),
        OperatorChoice("WITHIN_PERIOD", "is in", Operator.WITHIN, WithinChoice.PERIOD),
        OperatorChoice("WITHIN_NEXT", "is in the next", Operator.WITHIN, WithinChoice.NEXT),
        OperatorChoice("EQ", "is on", Operator.EQ),
        OperatorChoice("LT", "is before", Operator.LT),
        OperatorChoice("GT", "is after", Operator.GT),
        OperatorChoice("GTE", "is on or after", Operator.GTE),
        OperatorChoice("LTE", "is on or before", Operator.LTE),
        OperatorChoice("BETWEEN", "is between", Operator.BETWEEN),
    ) + EMPTY_CHOICES
    // Both choices use EQ. The fixed value is what tells yes from no.
    ScoutKind.BOOLEAN -> listOf(
        OperatorChoice("YES", "is yes", Operator.EQ, value = "true"),
        OperatorChoice("NO", "is no", Operator.EQ, value = "false"),
    ) + EMPTY_CHOICES
    ScoutKind.ENUM -> listOf(
        OperatorChoice("IN", "is one of", Operator.IN),
        OperatorChoice("NOT_IN", "is not one of", Operator.NOT_IN),
    ) + EMPTY_CHOICES
    ScoutKind.ROW -> listOf(
        OperatorChoice("EQ", "is", Operator.EQ),
        OperatorChoice("NE", "is not", Operator.NE),
    ) + EMPTY_CHOICES
    ScoutKind.LIST -> listOf(
        OperatorChoice("NOT_EMPTY", "has some", Operator.NOT_EMPTY),
        OperatorChoice("EMPTY", "has none", Operator.EMPTY),
    )
}

/**
 * The choice a condition stands for — the reading a control ought to show.
 */
fun choiceOf(condition: Condition, choices: List<OperatorChoice>): OperatorChoice? =
    choices.firstOrNull { choice ->
        if (choice.op != condition.op) return@firstOrNull false
        if (choice.within != null) {
            val w = condition.within
            // Because firstOrNull returns the first match, a window with both last and period set
            // reads as WITHIN_LAST, the first of the three in the list.
            return@firstOrNull when (choice.within) {
                WithinChoice.PERIOD -> w?.period != null
                WithinChoice.LAST -> w?.last != null
                WithinChoice.NEXT -> w?.next != null
            }
        }
        // Only the yes/no choices carry a value. Those two share EQ and are told apart by the
        // condition's first value, "true" or "false".
        choice.value == null || (condition.values.firstOrNull() == choice.value)
    }

private fun fnLabel(fn: Fn): String = FUNCTIONS.firstOrNull { it.first == fn }?.second ?: fn.name

fun bucketLabel(bucket: Bucket): String = BUCKETS.firstOrNull { it.first == bucket }?.second ?: bucket.name

fun periodLabel(period: Period): String = PERIODS.firstOrNull { it.first == period }?.second ?: period.name

fun measureLabel(catalogue: ScoutCatalogue, table: String, measure: Measure): String {
    // Any measure without a path is labelled "Count", whatever its function.
    val path = measure.path ?: return "Count"
    return fnLabel(measure.fn) + " of " + catalogue.pathLabel(table, path)
}

fun groupLabel(catalogue: ScoutCatalogue, table: String, group: Group): String {
    val label = catalogue.pathLabel(table, group.path)
    return if (group.bucket == null) label else "$label (${bucketLabel(group.bucket)})"
}

/**
 * The heading for a result column key: a total, a bucketed group, or a plain
 * path.
 */
fun resultLabel(catalogue: ScoutCatalogue, table: String, key: String): String {
    val m = MEASURE_KEY.matchEntire(key)
    if (m != null) {
        // valueOf cannot throw, because MEASURE_KEY only matches the five Fn names. "SUM:price"
        // becomes "Sum of" plus the path's label. "COUNT:" has an empty path, which becomes null
        // and reads as "Count".
        return measureLabel(catalogue, table, Measure(Fn.valueOf(m.groupValues[1]), m.groupValues[2].ifEmpty { null }))
    }
    // The check is `at > 0`, so a key that starts with '@' stays a plain path. An unknown suffix
    // also falls through to the path label. For example, "created@MONTH" reads as the created
    // label followed by "(month)".
    val at = key.indexOf('@')
    if (at > 0) {
        val bucket = Bucket.entries.firstOrNull { it.name == key.substring(at + 1) }
        if (bucket != null) {
            return groupLabel(catalogue, table, Group(key.substring(0, at), bucket))
        }
    }
    return catalogue.pathLabel(table, key)
}

private fun joinWords(parts: List<String>, last: String = "and"): String =
    when {
        // An empty list gives "" and a single part is returned as is. ["a","b","c"] gives "a, b
        // and c".
        parts.size <= 1 -> parts.joinToString("")
        else -> parts.dropLast(1).joinToString(", ") + " $last " + parts.last()
    }

/**
 * The kind of thing a path names in the draft: an own column keeps its kind,
 * a link reads as a list when it leads to many, else as a single row.
 */
fun subjectKind(catalogue: ScoutCatalogue, draft: Draft, path: String): ScoutKind =
    catalogue.column(draft, path)?.kind
        ?: if (catalogue.linkChoices(draft).firstOrNull { it.path == path }?.many == true) ScoutKind.LIST else ScoutKind.ROW

/**
 * One condition in plain words.
 */
fun conditionWords(catalogue: ScoutCatalogue, draft: Draft, condition: Condition): String {
    val subject = catalogue.pathLabel(draft.table, condition.path)
    val column = catalogue.column(draft, condition.path)
    val choice = choiceOf(condition, operatorChoices(subjectKind(catalogue, draft, condition.path)))
    // With no matching choice, the verb is the lowercased enum name, for example "not_in".
    val verb = choice?.label ?: condition.op.name.lowercase()

    return when (condition.op) {
        Operator.EMPTY, Operator.NOT_EMPTY -> "$subject $verb"

        Operator.WITHIN -> {
            val w = condition.within ?: Within()
            val period = w.period
            // A period takes precedence over counts, just as in isComplete.
            if (period != null) {
                "$subject is in ${periodLabel(period)}"
            } else {
                val amount = w.last ?: w.next ?: 0
                val unit = UNITS.firstOrNull { it.value == w.unit }
                // Only 1 is singular, so the text reads "1 day" but "0 days" and "3 days".
                val unitLabel = (if (amount == 1) unit?.one else unit?.many) ?: ""
                "$subject $verb $amount $unitLabel"
            }
        }

        Operator.BETWEEN -> {
            val a = valueWord(condition, column, condition.values.getOrElse(0) { "" }, 0)
            val b = valueWord(condition, column, condition.values.getOrElse(1) { "" }, 1)
            "$subject is between $a and $b"
        }

        Operator.IN, Operator.NOT_IN ->
            "$subject $verb ${joinWords(condition.values.mapIndexed { i, v -> valueWord(condition, column, v, i) }, "or")}"

        else -> if (choice?.value != null) {
            "$subject $verb"
        } else {
            "$subject $verb ${valueWord(condition, column, condition.values.getOrElse(0) { "" }, 0)}"
        }
    }
}

/**
 * The whole question as one sentence.
 */
fun describe(catalogue: ScoutCatalogue, draft: Draft): String {
    if (draft.table.isEmpty()) return "Choose a table to start."

    // Without a catalogue node, the table name itself is used.
    val plural = catalogue.node(draft.table)?.plural ?: draft.table
    val of = if (draft.include.isEmpty()) plural
    else "$plural with their " + joinWords(draft.include.map { catalogue.linkLabel(draft.table, it) })

    val parts = mutableListOf(of)
    val where = draft.where.filter { isComplete(it) }.map { conditionWords(catalogue, draft, it) }
    if (where.isNotEmpty()) parts.add("where " + joinWords(where))

    var sentence = parts.joinToString(", ")

    if (draft.summarise) {
        val by = draft.groupBy.map { groupLabel(catalogue, draft.table, it) }
        val totals = effectiveMeasures(draft).map { measureLabel(catalogue, draft.table, it) }
        // Without groups, the totals read as a grand total.
        sentence += if (by.isEmpty()) ", in total: " + joinWords(totals)
        else ", grouped by ${joinWords(by)}: ${joinWords(totals)}"
    } else if (draft.columns.isNotEmpty()) {
        sentence += ", showing " + joinWords(draft.columns.map { catalogue.pathLabel(draft.table, it) })
    }

    val order = usableOrder(draft).map { o ->
        val label = when {
            o.fn != null -> measureLabel(catalogue, draft.table, Measure(o.fn, o.path))
            // `o.path!!` holds here. Without a summary, usableOrder keeps only lines that have a
            // path. With a summary, it keeps a line without fn only when it matches a Group, and a
            // Group's path is never null.
            o.bucket != null -> groupLabel(catalogue, draft.table, Group(o.path!!, o.bucket))
            else -> catalogue.pathLabel(draft.table, o.path!!)
        }
        label + (if (o.direction == Direction.DESC) " (highest first)" else " (lowest first)")
    }
    if (order.isNotEmpty()) sentence += ", sorted by " + joinWords(order, "then")

    return "$sentence."
}

/**
 * The columns a new draft starts with: the table's list columns that are its
 * own, or else all its own columns, at most six.
 */
fun startingColumns(catalogue: ScoutCatalogue, entity: String): List<String> {
    val own = catalogue.columns(entity, "").map { it.path }
    val listed = catalogue.node(entity)?.listColumns?.filter { it in own } ?: emptyList()
    // Listed columns keep the node's order. Both branches are capped at six.
    return if (listed.isEmpty()) own.take(6) else listed.take(6)
}

/**
 * The words for one value: its saved label, else its option's label, else the
 * value itself.
 */
private fun valueWord(condition: Condition, column: ColumnChoice?, value: String, index: Int): String {
    // A label is matched to its value by position.
    condition.labels?.getOrNull(index)?.let { return it }
    column?.options?.firstOrNull { it.value == value }?.let { return it.label }
    return value
}
