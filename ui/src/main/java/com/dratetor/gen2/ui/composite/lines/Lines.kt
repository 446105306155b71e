package com.dratetor.gen2.ui.composite.lines

import com.dratetor.gen2.ui.common.dateFieldText
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.FormTree
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.TenantRef
import com.dratetor.gen2.ui.composite.controlText
import com.dratetor.gen2.ui.composite.identity
import com.dratetor.gen2.ui.composite.inputValue
import com.dratetor.gen2.ui.composite.problemWith
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.at
import com.dratetor.gen2.ui.crud.dateKindOf
import com.dratetor.gen2.ui.crud.jsNumber
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rowLabel
import com.dratetor.gen2.ui.format.Decimal
import com.dratetor.gen2.ui.format.FALLBACK_RULE
import com.dratetor.gen2.ui.format.Formats
import com.dratetor.gen2.ui.format.MoneyRule
import com.dratetor.gen2.ui.format.RoundingMode
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.format.plus
import com.dratetor.gen2.ui.format.round
import com.dratetor.gen2.ui.format.toDecimal
import com.dratetor.gen2.ui.format.toPlain

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Controls whose inputs fit the compact column width. */
private val SHORT_CONTROLS = setOf(
    Control.INTEGER, Control.DECIMAL, Control.DATE, Control.DATETIME, Control.CHECKBOX,
)

/** Whether a column renders as text rather than an input: formulas always, otherwise a
 *  read-only column that is not a relationship. */
fun isLabel(column: CompositeFieldSpec): Boolean =
    column.compute != null || (column.readOnly && column.relationship == null)

/** Numeric labels are right-aligned. */
fun alignsRight(column: CompositeFieldSpec): Boolean =
    isLabel(column) && (column.compute != null ||
        column.control == Control.DECIMAL || column.control == Control.INTEGER)

/** Whether a column's input belongs in the compact width. */
fun isShort(column: CompositeFieldSpec): Boolean =
    column.relationship == null &&
        (column.compute != null || column.control in SHORT_CONTROLS)

/** Whether a column is taken through the picker. */
private val CompositeFieldSpec.picks: Boolean get() = control == Control.REFERENCE

/** The line for an API row at [key]: its columns by name, its related values labelled, and its lock
 *  as it came. */
fun toLine(node: NodeSpec, loaded: JsonObject, key: Int): LineRow {
    val values = mutableMapOf<String, String>()
    val labels = mutableMapOf<String, String>()
    val rows = mutableMapOf<String, JsonObject>()
    for (column in node.fields) {
        // Formula columns hold no stored value; their text comes from computedText.
        if (column.compute != null) continue
        if (column.picks) {
            val row = loaded.at(column.name) as? JsonObject
            values[column.name] = row?.pid() ?: ""
            if (row != null) {
                rows[column.name] = row
                labels[column.name] = rowLabel(row, column.relationship?.displayFields.orEmpty())
            }
        } else {
            values[column.name] = controlText(column.control, loaded[column.name])
        }
    }
    // A lock that came back as JsonNull is treated as no lock.
    return LineRow(key, loaded.pid() ?: "", loaded["lck"]?.takeUnless { it is JsonNull },
        values = values, labels = labels, rows = rows)
}

/** A blank line, its defaults taken at [at] in [timeZone]. */
fun blankLine(
    node: NodeSpec,
    key: Int,
    timeZone: String?,
    at: Long,
): LineRow = LineRow(key,
    values = node.fields.filter { it.compute == null }.associate {
        // A checkbox with no default starts unticked. Other columns start empty.
        it.name to (it.default?.let { range -> Formats.defaultValue(it.control == Control.DATETIME, range, timeZone, at) }
            ?: if (it.control == Control.CHECKBOX) "false" else "")
    },
)

/** The input a line's save puts, or null for a removed line. A saved line carries its pid and lock;
 *  computed and derived columns carry nothing. A picked column sends the related key, nested along
 *  its hops when it has any. */
fun lineInput(node: NodeSpec, row: LineRow, tenant: TenantRef?): JsonObject? {
    if (row.removed) return null
    val json = mutableMapOf<String, JsonElement>()
    // Only a saved line has a pid. The lock is sent only together with it, and a JsonNull lock was
    // already dropped on load.
    if (row.pid.isNotEmpty()) { json["pid"] = JsonPrimitive(row.pid); row.lock?.let { json["lck"] = it } }
    for (column in node.fields) {
        if (column.compute != null || column.derived) continue
        val raw = row.value(column.name)
        if (column.picks) {
            // An unpicked relationship is left out of the input, not sent as empty.
            if (raw.isEmpty()) continue
            if (column.hops.isEmpty()) json[column.name] = identity(raw)
            else json += pathInput(column, raw, row.rows[column.name], tenant)
        } else inputValue(column.control, raw)?.let { json[column.name] = it }
    }
    return JsonObject(json)
}

/** The nested input for a picked related row, built from the deepest level outward; a scoped hop
 *  also carries the tenant marker. */
fun pathInput(
    column: CompositeFieldSpec,
    picked: String,
    row: JsonObject?,
    tenant: TenantRef?,
): Map<String, JsonElement> {
    val leaf = mutableMapOf<String, JsonElement>("pid" to JsonPrimitive(picked))
    // The cached row's key fields are copied only when it is still the picked row. After a re-pick
    // it describes another row.
    if (row != null && row.pid() == picked) {
        for (key in column.keyFields) row[key]?.takeIf { it !is JsonNull }?.let { leaf[key] = it }
    }
    var nested: Map<String, JsonElement> = mapOf(
        (column.relationship?.name ?: column.name.substringAfterLast('.')) to JsonObject(leaf))
    // Reversed so the first hop ends up outermost. For hops a then b this builds a: { b: { rel: {
    // pid } } }.
    for (hop in column.hops.asReversed()) {
        val level = nested.toMutableMap()
        // The tenant marker sits beside the nested object at every scoped hop. Without a tenant,
        // nothing is added.
        if (hop.scoped && tenant != null) level[tenant.relation] = buildJsonObject { put(tenant.field, tenant.value) }
        nested = mapOf(hop.name to JsonObject(level))
    }
    return nested
}

/** The rule the grid's total labels are drawn at: the first total's own rule, else the fallback. */
fun ruleOf(spec: LinesSpec): MoneyRule = spec.totals.firstNotNullOfOrNull { it.rule } ?: FALLBACK_RULE

/** Every declared total, against the rows as they stand. A combining total is evaluated over the
 *  totals before it; the others are summed over the rows that are not removed. */
fun sumTotals(rows: List<LineRow>, totals: List<LineTotal>): List<Decimal> {
    val scoped = mutableMapOf<String, Decimal>()
    return totals.map { total ->
        val rule = total.rule ?: FALLBACK_RULE
        val sum =
            if (total.combines) evaluateExact(total.source, { scoped[it]?.toPlain().orEmpty() }, rule)
            else rows.filter { !it.removed }.fold(Decimal.ZERO) { acc, row ->
                val value = evaluateExact(total.source, { row.value(it) }, rule)
                // LINE rounds each line before adding it. With a half-up rule at two places, two
                // lines of 0.005 give 0.01 + 0.01 = 0.02, while DOCUMENT rounds the unrounded
                // 0.010 once to 0.01.
                acc + (if (total.round == TotalRound.LINE) value.round(rule) else value)
            }
        // A combining total is stored as evaluated, with no document rounding. Any other total
        // that is not rounded at document level keeps its full scale.
        val stored = if (!total.combines && total.round == TotalRound.DOCUMENT) sum.round(rule) else sum
        // Stored by target so a later combining total can read it. A combining total that names a
        // later or unknown target reads null instead.
        scoped[total.target] = stored
        stored
    }
}

/** The declared totals written onto [tree]. Nothing changes when there are no totals, when an owned
 *  set of lines is untouched, or when the totals cannot be computed. */
fun withTotals(tree: FormTree, spec: LinesSpec, lines: LinesState): FormTree {
    if (spec.totals.isEmpty()) return tree
    // An owned set of lines that the user has not edited keeps the totals already on the tree.
    if (lines.owner.isNotEmpty() && !lines.touched) return tree
    // Any failure in any total leaves the tree as it was, so a partial set of totals is never
    // written.
    val sums = runCatching { sumTotals(lines.rows, spec.totals) }.getOrNull() ?: return tree
    val values = tree.values.toMutableMap()
    spec.totals.forEachIndexed { i, total -> values[total.targetPath] = jsNumber(sums[i].toPlain()) }
    return tree.copy(values = values)
}

/** A formula cell's text: its expression over [row], rounded and formatted at [rule]; empty while
 *  its inputs are blank or when it cannot be evaluated. */
fun computedText(column: CompositeFieldSpec, row: LineRow, rule: MoneyRule): String {
    val formula = column.compute ?: return ""
    // Blank inputs show nothing rather than a zero result.
    if (isBlankFor(formula) { row.value(it) }) return ""
    val figure = runCatching { evaluateExact(formula, { row.value(it) }, rule).round(rule) }.getOrNull() ?: return ""
    return formatMoney(figure.toPlain(), rule.scale)
}

/** A declared total's text at [rule]; a blank total shows as zero. */
fun footText(value: String, rule: MoneyRule): String = formatMoney(value.ifBlank { "0" }, rule.scale)

/** The text a read-only cell shows for [value] of [column]: an option's label, a formatted date, or a
 *  formatted number of at most four places. */
fun labelText(column: CompositeFieldSpec, value: String): String {
    if (value.isEmpty()) return value
    // An option label wins over date or number formatting.
    column.options.firstOrNull { it.value == value }?.let { return it.label }
    dateKindOf(column.control)?.let { return dateFieldText(value, it) }
    if (column.control != Control.DECIMAL && column.control != Control.INTEGER) return value
    val figure = runCatching { value.toDecimal() }.getOrNull() ?: return value
    // Only more than four places are rounded. 1.23456 becomes 1.2346, while 2.50 is kept and then
    // shown with one place as 2.5.
    val rounded = if (figure.scale > 4) figure.round(MoneyRule(4, RoundingMode.HALF_UP)) else figure
    val places = rounded.toPlain().substringAfter('.', "").trimEnd('0').length
    return formatMoney(rounded.toPlain(), places)
}

/** A cell's path into the form: what a problem is filed under. */
fun cellPath(node: NodeSpec, row: LineRow, column: CompositeFieldSpec) = "${node.path}.${row.key}.${column.name}"

/** The problems of one line table's editable cells, by cell path. */
fun lineProblems(node: NodeSpec, lines: LinesState): Map<String, String> = buildMap {
    for (row in lines.rows) {
        if (row.removed) continue
        for (column in node.fields) {
            if (column.compute != null || column.readOnly) continue
            val raw = row.value(column.name)
            // An unticked checkbox is a valid answer, so it is never reported as missing.
            val problem =
                if (raw.isBlank() && column.required && column.control != Control.CHECKBOX)
                    "${column.label} is required on every line"
                else if (column.picks) null
                else problemWith(column, raw, true)
            if (problem != null) put(cellPath(node, row, column), problem)
        }
    }
}

/** The variables the fill runs with for [row]: header arguments from [tree], the rest from the line.
 *  Null when a required argument has no value. */
fun fillVariables(fill: LineFill, row: LineRow, tree: FormTree): JsonObject? {
    val values = mutableMapOf<String, JsonElement>()
    for (arg in fill.args) {
        // A header argument falls back to the tree's linked id when its value is missing or empty.
        val text = if (arg.header) tree.values[arg.path]?.takeIf { it.isNotEmpty() } ?: tree.linkedId(arg.path)
        else row.value(arg.path)
        val given =
            if (arg.foreignKey) text.takeIf { it.isNotEmpty() }?.let { JsonPrimitive(it) }
            else inputValue(arg.control, text)
        when {
            given != null -> values[arg.arg] = given
            // An argument that is not required and has no value is simply left out.
            arg.required  -> return null
        }
    }
    return JsonObject(values)
}

/** [row] with the fill's [answer] read into its columns. When [keep] is set, only fields the answer
 *  actually carries overwrite the line. */
fun filled(row: LineRow, fill: LineFill, answer: JsonObject?, keep: Boolean = false): LineRow = row.copy(values = row.values + fill.set
        .filter { !keep || answer?.get(it.field)?.let { element -> element !is JsonNull } == true }
        .associate { it.column to controlText(it.control, answer?.get(it.field)) })

/** Whether [fill] runs on [row] as it stands: the line is not removed, every line argument has a
 *  value, and the variables can be built. */
fun runsOnLine(fill: LineFill, row: LineRow, tree: FormTree): Boolean =
    !row.removed && fill.args.filterNot { it.header }.all { row.value(it.path).isNotEmpty() } &&
        fillVariables(fill, row, tree) != null
