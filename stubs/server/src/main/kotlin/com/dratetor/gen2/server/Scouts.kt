// The backend's stand-in: saved scouts, kept per user, and `scoutResults`, which runs a scout's
// query over the stored rows as the app's scout spec describes them: the start table, links
// followed as left joins, conditions, time windows in the caller's zone, groups by value or
// calendar bucket with their totals, order and paging. Stored times are wall times, as the app
// writes them; the zone decides what "now" and "today" are.
package com.dratetor.gen2.server

import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.generated.scoutSpec
import com.dratetor.gen2.ui.scout.Bucket
import com.dratetor.gen2.ui.scout.DateUnit
import com.dratetor.gen2.ui.scout.Fn
import com.dratetor.gen2.ui.scout.Operator
import com.dratetor.gen2.ui.scout.Period
import com.dratetor.gen2.ui.scout.SavedScout
import com.dratetor.gen2.ui.scout.ScoutColumn
import com.dratetor.gen2.ui.scout.ScoutKind
import com.dratetor.gen2.ui.scout.ScoutLink
import com.dratetor.gen2.ui.scout.ScoutNode
import com.dratetor.gen2.ui.scout.ScoutResultColumn
import com.dratetor.gen2.ui.scout.ScoutResultRow
import com.dratetor.gen2.ui.scout.ScoutResults
import com.dratetor.gen2.ui.scout.ScoutValueKind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.math.BigDecimal
import java.math.MathContext
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.time.temporal.IsoFields
import java.time.temporal.TemporalAdjusters

/** A saved scout and the user it belongs to. */
class KeptScout(val owner: String, var saved: SavedScout)

private fun Call.own(pid: String): KeptScout? = x.backend.scouts.firstOrNull { it.owner == actor.user && it.saved.pid == pid }

private fun Call.ownOrRefuse(pid: String): KeptScout = own(pid) ?: throw Refusal("That scout is no longer there.")

fun scouts(): Map<String, Resolver> = buildMap {
    put("myScouts") {
        x.backend.scouts.filter { it.owner == actor.user }.sortedBy { it.saved.name.lowercase() }.map { encode(SavedScout.serializer(), it.saved) }
    }
    put("savedScout") { own(arg("pid"))?.let { encode(SavedScout.serializer(), it.saved) } }
    put("saveScout") {
        val pid = args.str("pid")
        val saved = SavedScout(pid ?: newPid(), arg("name"), arg("definition"), now())
        if (pid == null) x.backend.scouts += KeptScout(actor.user!!, saved) else ownOrRefuse(pid).saved = saved
        encode(SavedScout.serializer(), saved)
    }
    put("deleteScout") { x.backend.scouts.remove(ownOrRefuse(arg("pid"))) }
    put("scoutResults") {
        val zone = args.str("zone")?.let { runCatching { ZoneId.of(it) }.getOrElse { _ -> throw Refusal("There is no time zone $it.") } } ?: ZoneOffset.UTC
        encode(ScoutResults.serializer(), ScoutRun(this, obj("query"), zone).page(args.int("offset") ?: 0, args.int("limit") ?: throw Refusal("limit is missing.")))
    }
}

/** The rows a query stands for: each maps a followed link path ("" for the start table) to its row, or null. */
private typealias Joined = Map<String, Row?>

/** One run of a scout query for the caller. */
private class ScoutRun(val call: Call, val query: JsonObject, val zone: ZoneId) {
    val store = call.store
    val spec = scoutSpec ?: throw Refusal("There is no scout here.")
    val table: String = query.str("table") ?: throw Refusal("Choose a table to scout.")

    fun list(key: String): List<JsonObject> = (query[key] as? JsonArray).orEmpty().map { it.jsonObject }
    fun strings(key: String): List<String> = (query[key] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }

    fun node(entity: String): ScoutNode {
        val node = spec.nodes[entity] ?: throw Refusal("There is no $entity here.")
        if (!call.actor.holds(node.read)) throw Refusal("You may not read ${node.plural}.")
        return node
    }

    /** The links along a dotted path and the column at its end (null when it ends in a link). */
    fun resolve(path: String): Pair<List<ScoutLink>, ScoutColumn?> {
        var node = node(table)
        val links = mutableListOf<ScoutLink>()
        for ((i, field) in path.split('.').withIndex()) {
            val link = node.links.firstOrNull { it.field == field }
            if (link == null) {
                val column = node.columns.firstOrNull { it.name == field }
                if (column == null || i != path.count { it == '.' }) throw Refusal("${node.label} has no field $field.")
                return links to column
            }
            links += link
            node = node(link.target)
        }
        return links to null
    }

    /** The visible rows [link] leads to from [row] of [entity]. */
    fun follow(entity: String, row: Row, link: ScoutLink): List<Row> {
        val target = store.model.type(link.target)
        val rows = when {
            !link.many -> listOfNotNull(store.row(link.target, store.text(row, link.field)))
            link.inverse != null -> store.rows(link.target).filter { store.text(it, link.inverse!!) == pidOf(row) }
            else -> store.model.link(entity, link.target).let { (through, toMe, toThem) ->
                store.rows(through.name).filter { store.text(it, toMe) == pidOf(row) }.mapNotNull { store.row(link.target, store.text(it, toThem)) }
            }
        }
        return rows.filter { store.visible(target, it, call.actor) }
    }

    /** The values at [path] of a joined row: from the deepest followed link on, every value reached;
     *  a path ending in a to-one link gives the pid it stores. */
    fun values(j: Joined, path: String): List<String> {
        val (links, column) = resolve(path)
        val last = links.lastOrNull()?.takeIf { column == null && !it.many }
        val ends = if (last != null) links.dropLast(1) else links
        var at = (ends.size downTo 1).firstOrNull { n -> ends.take(n).joinToString(".") { it.field } in j } ?: 0
        var entity = ends.getOrNull(at - 1)?.target ?: table
        var rows = listOfNotNull(j[ends.take(at).joinToString(".") { it.field }])
        while (at < ends.size) {
            val link = ends[at++]
            rows = rows.flatMap { follow(entity, it, link) }
            entity = link.target
        }
        return rows.mapNotNull { if (last != null) store.text(it, last.field) else if (column == null) pidOf(it) else store.text(it, column.name) }
    }

    fun cell(j: Joined, path: String): String? = values(j, path).distinct().takeIf { it.isNotEmpty() }?.joinToString(", ")

    fun kind(path: String): ScoutValueKind {
        val (links, column) = resolve(path)
        return when (column?.kind) {
            ScoutKind.NUMBER -> if (store.model.type(links.lastOrNull()?.target ?: table).scalars[column.name] == Control.INTEGER) ScoutValueKind.INTEGER else ScoutValueKind.DECIMAL
            ScoutKind.DATE -> ScoutValueKind.DATE
            ScoutKind.DATETIME -> ScoutValueKind.DATETIME
            ScoutKind.BOOLEAN -> ScoutValueKind.BOOLEAN
            ScoutKind.ENUM -> ScoutValueKind.ENUM
            else -> ScoutValueKind.TEXT
        }
    }

    /** The start rows with every included link (and the links before it) joined, one row per linked row. */
    fun joined(): List<Joined> {
        val start = store.model.type(node(table).entity)
        var rows: List<Joined> = store.rows(table).filter { store.visible(start, it, call.actor) }.map { mapOf("" to it) }
        val paths = strings("include").flatMap { p -> p.split('.').indices.map { p.split('.').take(it + 1).joinToString(".") } }.distinct()
        for (path in paths.sortedBy { p -> p.count { it == '.' } }) {
            val links = resolve(path).first
            val from = links.dropLast(1).joinToString(".") { it.field }
            val entity = links.getOrNull(links.size - 2)?.target ?: table
            rows = rows.flatMap { j ->
                j[from]?.let { follow(entity, it, links.last()) }.orEmpty().ifEmpty { listOf(null) }.map { j + (path to it) }
            }
        }
        return rows
    }

    fun matches(j: Joined, c: JsonObject): Boolean {
        val path = c.str("path") ?: throw Refusal("A condition names no field.")
        val op = Operator.valueOf(c.str("op") ?: "EQ")
        val dated = kind(path).let { it == ScoutValueKind.DATE || it == ScoutValueKind.DATETIME }
        val given = (c["values"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content.let { v -> if (dated) v.replace(' ', 'T') else v } }
        val found = values(j, path).filter { it.isNotBlank() }
        fun arg(i: Int) = given.getOrNull(i) ?: throw Refusal("A condition on $path needs a value.")
        // A date given alone compares with the day of a stored time.
        fun cmp(v: String, a: String) = store.compare(if (dated) v.take(a.length) else v, a)
        fun eq(v: String, a: String) = if (dated) cmp(v, a) == 0 else v.equals(a, ignoreCase = true) || v.toDoubleOrNull()?.let { it == a.toDoubleOrNull() } == true
        val window = if (op == Operator.WITHIN) window(c["within"] as? JsonObject ?: throw Refusal("A time window on $path needs its span.")) else null
        return when (op) {
            Operator.EMPTY -> found.isEmpty()
            Operator.NOT_EMPTY -> found.isNotEmpty()
            else -> found.any { v ->
                when (op) {
                    Operator.EQ -> eq(v, arg(0))
                    Operator.NE -> !eq(v, arg(0))
                    Operator.LT -> cmp(v, arg(0)) < 0
                    Operator.LTE -> cmp(v, arg(0)) <= 0
                    Operator.GT -> cmp(v, arg(0)) > 0
                    Operator.GTE -> cmp(v, arg(0)) >= 0
                    Operator.BETWEEN -> cmp(v, arg(0)) >= 0 && cmp(v, arg(1)) <= 0
                    Operator.IN -> given.any { eq(v, it) }
                    Operator.NOT_IN -> given.none { eq(v, it) }
                    Operator.CONTAINS -> v.contains(arg(0), ignoreCase = true)
                    Operator.STARTS_WITH -> v.startsWith(arg(0), ignoreCase = true)
                    Operator.ENDS_WITH -> v.endsWith(arg(0), ignoreCase = true)
                    else -> time(v)?.let { !it.isBefore(window!!.first) && it.isBefore(window.second) } == true
                }
            }
        }
    }

    /** The span of a time window, from its start up to (not including) its end, in the caller's zone. */
    fun window(w: JsonObject): Pair<LocalDateTime, LocalDateTime> {
        val now = LocalDateTime.now(zone)
        val unit = w.str("unit")?.let { mapOf(DateUnit.DAY to ChronoUnit.DAYS, DateUnit.WEEK to ChronoUnit.WEEKS, DateUnit.MONTH to ChronoUnit.MONTHS, DateUnit.YEAR to ChronoUnit.YEARS)[DateUnit.valueOf(it)] }
        w.int("last")?.let { return now.minus(it.toLong(), unit ?: throw Refusal("A time window needs its unit.")) to now }
        w.int("next")?.let { return now to now.plus(it.toLong(), unit ?: throw Refusal("A time window needs its unit.")) }
        val today = now.toLocalDate()
        val week = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val month = today.withDayOfMonth(1)
        val quarter = month.withMonth((today.monthValue - 1) / 3 * 3 + 1)
        val year = today.withDayOfYear(1)
        val (from, to) = when (Period.valueOf(w.str("period") ?: throw Refusal("A time window needs a count or a period."))) {
            Period.TODAY -> today to today.plusDays(1)
            Period.YESTERDAY -> today.minusDays(1) to today
            Period.THIS_WEEK -> week to week.plusWeeks(1)
            Period.LAST_WEEK -> week.minusWeeks(1) to week
            Period.THIS_MONTH -> month to month.plusMonths(1)
            Period.LAST_MONTH -> month.minusMonths(1) to month
            Period.THIS_QUARTER -> quarter to quarter.plusMonths(3)
            Period.LAST_QUARTER -> quarter.minusMonths(3) to quarter
            Period.THIS_YEAR -> year to year.plusYears(1)
            Period.LAST_YEAR -> year.minusYears(1) to year
        }
        return from.atStartOfDay() to to.atStartOfDay()
    }

    fun time(v: String): LocalDateTime? = runCatching { if (v.length <= 10) LocalDate.parse(v).atStartOfDay() else LocalDateTime.parse(v.take(19)) }.getOrNull()

    fun bucket(v: String?, b: Bucket): String? {
        val t = v?.let(::time) ?: return null
        return when (b) {
            Bucket.DAY -> t.toLocalDate().toString()
            Bucket.WEEK -> "%d-W%02d".format(t.get(IsoFields.WEEK_BASED_YEAR), t.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))
            Bucket.MONTH -> "%d-%02d".format(t.year, t.monthValue)
            Bucket.QUARTER -> "${t.year}-Q${(t.monthValue - 1) / 3 + 1}"
            Bucket.YEAR -> t.year.toString()
        }
    }

    fun total(rows: List<Joined>, fn: Fn, path: String?): String? {
        if (path == null) return if (fn == Fn.COUNT) rows.size.toString() else throw Refusal("A ${fn.name.lowercase()} needs a field.")
        val found = rows.flatMap { values(it, path) }
        val numbers = found.mapNotNull { it.toBigDecimalOrNull() }
        return when (fn) {
            Fn.COUNT -> found.size.toString()
            Fn.SUM -> numbers.takeIf { it.isNotEmpty() }?.fold(BigDecimal.ZERO, BigDecimal::add)?.plain()
            Fn.AVG -> numbers.takeIf { it.isNotEmpty() }?.let { n -> n.fold(BigDecimal.ZERO, BigDecimal::add).divide(n.size.toBigDecimal(), MathContext.DECIMAL64).plain() }
            Fn.MIN -> found.minWithOrNull(store::compare)
            Fn.MAX -> found.maxWithOrNull(store::compare)
        }
    }

    fun BigDecimal.plain(): String = stripTrailingZeros().toPlainString()

    fun page(offset: Int, limit: Int): ScoutResults {
        val rows = joined().filter { j -> list("where").all { matches(j, it) } }
        val groups = list("groupBy")
        val measures = list("measures")
        val order = list("orderBy").map { o ->
            (o.str("fn")?.let { "$it:${o.str("path").orEmpty()}" } ?: listOfNotNull(o.str("path"), o.str("bucket")).joinToString("@")) to (o.str("direction") == "DESC")
        }
        val columns: List<ScoutResultColumn>
        val answer: List<ScoutResultRow>
        val listing = groups.isEmpty() && measures.isEmpty()
        if (listing) {
            val paths = strings("columns")
            columns = paths.map { ScoutResultColumn(it, kind(it)) }
            // A listing may sort by a field it doesn't show.
            answer = rows.map { j -> ScoutResultRow(pidOf(j[""]!!), (paths + order.map { it.first }).map { cell(j, it) }) }
        } else {
            val keyed = groups.map { g ->
                val path = g.str("path") ?: throw Refusal("A group names no field.")
                val b = g.str("bucket")?.let(Bucket::valueOf)
                Triple(path, b, if (b == null) ScoutResultColumn(path, kind(path)) else ScoutResultColumn("$path@$b", ScoutValueKind.PERIOD))
            }
            val sums = measures.map { m ->
                val fn = Fn.valueOf(m.str("fn") ?: throw Refusal("A total names no function."))
                val path = m.str("path")
                val kind = when {
                    fn == Fn.COUNT -> ScoutValueKind.INTEGER
                    fn == Fn.AVG -> ScoutValueKind.DECIMAL
                    else -> kind(path ?: throw Refusal("A ${fn.name.lowercase()} needs a field."))
                }
                Triple(fn, path, ScoutResultColumn("${fn.name}:${path.orEmpty()}", kind))
            }
            columns = keyed.map { it.third } + sums.map { it.third }
            val grouped = if (keyed.isEmpty()) mapOf(emptyList<String?>() to rows)
            else rows.groupBy { j -> keyed.map { (path, b) -> cell(j, path).let { v -> if (b == null) v else bucket(v, b) } } }
            answer = grouped.map { (key, members) -> ScoutResultRow(null, key + sums.map { (fn, path) -> total(members, fn, path) }) }
        }
        val keys = order.mapIndexedNotNull { i, (key, desc) ->
            val at = if (listing) columns.size + i else columns.indexOfFirst { it.key == key }
            at.takeIf { it >= 0 }?.let { it to desc }
        }
        val sorted = answer.sortedWith { a, b ->
            keys.firstNotNullOfOrNull { (i, desc) ->
                val x = a.cells[i]
                val y = b.cells[i]
                (if (x == null || y == null) compareValues(x, y) else store.compare(x, y)).let { if (desc) -it else it }.takeIf { it != 0 }
            } ?: 0
        }
        val shown = sorted.drop(offset).take(limit).map { ScoutResultRow(it.pid, it.cells.take(columns.size)) }
        return ScoutResults(columns, shown, sorted.size, offset, limit)
    }
}
