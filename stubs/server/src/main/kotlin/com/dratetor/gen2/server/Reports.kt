// The backend's stand-in: `GET reports/{code}/{rowId}?format=pdf|csv[&from=&to=]` — the report that
// the stored Report rows define (its params, sections and columns), run over one row's data.
package com.dratetor.gen2.server

import com.dratetor.gen2.ui.data.slugOf
import io.ktor.http.HttpMethod
import io.ktor.server.routing.Route
import kotlinx.serialization.json.JsonElement

private typealias Line = Map<String, JsonElement>

/** A report param's bound on rows: `to` an upper bound, another date a lower one, else equal. */
private class Bound(val name: String, val kind: String, val path: List<String>, val value: String) {
    fun passes(store: Store, def: TypeDef, row: Line): Boolean {
        val v = store.valueAt(def, row, path) ?: return false
        return when {
            kind != "DATE" -> v.equals(value, true)
            name == "to" -> v.take(value.length) <= value
            else -> v.take(value.length) >= value
        }
    }
}

private fun shown(value: String, format: String?): String = when (format?.lowercase()) {
    "date" -> value.take(10)
    "datetime" -> value.replace('T', ' ').take(16)
    "money", "0.00" -> value.toDoubleOrNull()?.let { "%.2f".format(it) } ?: value
    else -> value
}

private fun total(values: List<String>, aggregate: String): String {
    val numbers = values.mapNotNull { it.toDoubleOrNull() }
    val n = when (aggregate.uppercase()) {
        "COUNT" -> return values.count { it.isNotBlank() }.toString()
        "SUM" -> numbers.sum()
        "AVG" -> numbers.average().takeIf { numbers.isNotEmpty() }
        "MIN" -> numbers.minOrNull()
        "MAX" -> numbers.maxOrNull()
        else -> throw Refusal("Unknown aggregate $aggregate.")
    } ?: return ""
    return if (n % 1.0 == 0.0) n.toLong().toString() else "%.2f".format(n)
}

/** The rows at [over] from [row] of [def], hop by hop (references and collections), as the actor sees them. */
private fun Store.over(def: TypeDef, row: Line, over: String?, actor: Actor): Pair<TypeDef, List<Line>> {
    var at = def
    var rows = listOf(row)
    for (m in over.orEmpty().split('.').filter { it.isNotBlank() }) {
        val target = model.type(at.refs[m]?.target ?: at.many[m]?.target ?: throw Refusal("${label(at)} has no $m."))
        rows = rows.flatMap { r -> if (m in at.refs) listOfNotNull(row(target.name, text(r, m))) else related(at, r, m) }.filter { visible(target, it, actor) }
        at = target
    }
    if (!actor.holds(at.readCode)) throw Refusal("You may not read ${label(at)}.", 403)
    return at to rows
}

private fun Store.ordered(type: String, report: Line, field: String): List<Row> =
    rows(type).filter { text(it, field) == pidOf(report) }.sortedBy { text(it, "seq")?.toIntOrNull() ?: 0 }

fun Route.reportRoutes(b: Backend) = fileEndpoint(b, HttpMethod.Get, "reports/{code}/{rowId}") {
    val actor = store.actor(ws)
    val report = store.rows("Report").firstOrNull { store.text(it, "code").equals(param("code"), true) && store.visible(store.model.type("Report"), it, actor) }
        ?: throw Refusal("There is no report ${param("code")}.", 404)
    val rootDef = store.model.type(store.text(report, "rootEntity").orEmpty())
    if (!actor.holds(rootDef.readCode)) throw Refusal("You may not read ${store.label(rootDef)}.", 403)
    val root = store.visibleRow(rootDef, param("rowId"), actor) ?: throw Refusal("That ${store.label(rootDef)} is no longer there.", 404)
    val format = call.request.queryParameters["format"] ?: "pdf"
    if (format != "pdf" && format != "csv") throw Refusal("A report comes as pdf or csv.")
    val bounds = store.ordered("ReportParam", report, "report").mapNotNull { p ->
        val name = store.text(p, "name").orEmpty()
        val value = call.request.queryParameters[name]?.trim()?.ifEmpty { null } ?: store.text(p, "dflt")
        if (value == null && store.text(p, "required") == "true") throw Refusal("${store.text(p, "label")} is needed.")
        value?.let { Bound(name, store.text(p, "kind").orEmpty(), store.text(p, "boundPath").orEmpty().split('.'), it) }
    }
    val label = store.text(report, "label") ?: param("code")
    val title = rootDef.spec?.displayFields.orEmpty().mapNotNull { store.text(root, it) }.joinToString(" ").ifBlank { pidOf(root) }
    val heads = listOf(title) + bounds.map { "${it.name}: ${it.value}" }
    val sections = store.ordered("ReportSection", report, "report").map { section ->
        var (def, rows) = store.over(rootDef, root, store.text(section, "overPath"), actor)
        for (bound in bounds) {
            val m = bound.path.first()
            if (m in def.scalars || m in def.refs) rows = rows.filter { bound.passes(store, def, it) }
            else if ((m in rootDef.scalars || m in rootDef.refs) && !bound.passes(store, rootDef, root)) rows = emptyList()
        }
        val columns = store.ordered("ReportColumn", section, "reportSection")
        val paths = columns.map { store.toShown(def, store.text(it, "fieldPath").orEmpty().split('.')).first }
        fun cells(r: Line) = columns.mapIndexed { i, c -> shown(store.cell(def, r, paths[i]), store.text(c, "format")) }
        fun totals(of: List<Line>, name: String) = columns.takeIf { cs -> cs.any { store.text(it, "aggregate") != null } }?.mapIndexed { i, c ->
            store.text(c, "aggregate")?.let { a -> total(of.map { store.cell(def, it, paths[i]) }, a) } ?: if (i == 0) name else ""
        }
        val lines = mutableListOf<List<String>>()
        val strong = mutableSetOf<Int>()
        val group = store.text(section, "groupBy")?.takeIf { it.isNotBlank() }?.split('.')
        val groups = if (group == null) mapOf("" to rows) else rows.groupBy { store.valueAt(def, it, group).orEmpty() }.toSortedMap()
        for ((key, members) in groups) {
            if (group != null) { strong += lines.size; lines += listOf(key.ifEmpty { "(none)" }) }
            members.forEach { lines += cells(it) }
            if (group != null) totals(members, "Subtotal")?.let { strong += lines.size; lines += it }
        }
        totals(rows, "Total")?.let { strong += lines.size; lines += it }
        Triple(section, columns, lines to strong)
    }
    val stem = "${param("code").lowercase()}-${slugOf(title, "row")}"
    val file = if (format == "csv") {
        Download("$stem.csv", CSV, csvLines(listOf(listOf(label)) + heads.map { listOf(it) } + sections.flatMap { (section, columns, lines) ->
            listOf(emptyList<String>(), listOf(store.text(section, "label").orEmpty()), columns.map { store.text(it, "label").orEmpty() }) + lines.first
        }))
    } else {
        Download("$stem.pdf", "application/pdf", Pdf(label).apply {
            heads.forEach { text(it) }
            for ((section, columns, lines) in sections) {
                heading(store.text(section, "label").orEmpty())
                if (lines.first.isEmpty()) text("None.")
                else table(
                    columns.map { store.text(it, "label").orEmpty() }, lines.first,
                    columns.map { store.text(it, "width")?.toFloatOrNull() ?: 20f }, columns.map { store.text(it, "align") }, lines.second,
                )
            }
        }.bytes())
    }
    Reply(200, null, file)
}
