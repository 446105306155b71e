// The backend's stand-in: the rows it keeps in memory, seeded from the data file at start, with
// the generic search, save and delete of every entity, the tenant scope and the audit rows.
package com.dratetor.gen2.server

import com.dratetor.gen2.ui.crud.RelationKind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID

/** A refused request: its message is shown to the user as it stands. */
class Refusal(message: String, val status: Int = 400, val next: String = "NONE") : Exception(message)

typealias Row = MutableMap<String, JsonElement>

/** Who asks: the signed-in user, the session's tenant and the checkpoints held there. */
class Actor(val user: String?, val tenant: String?, val codes: Set<String>, val master: Boolean) {
    fun holds(code: String): Boolean = master || code in codes
}

/** One save or delete call: who makes it, under which transaction, through which root entity. */
class Write(val actor: Actor, val actorName: String?, val txn: String = newPid(), val via: String? = null)

fun newPid(): String = UUID.randomUUID().toString()

fun now(): String = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.let { it.intOrNull ?: it.contentOrNull?.toDoubleOrNull()?.toInt() }
fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true
fun pidOf(row: Map<String, JsonElement>): String = (row["pid"] as JsonPrimitive).content

class Store(val model: Model, seed: JsonObject) {
    private val tables = mutableMapOf<String, LinkedHashMap<String, Row>>()

    init {
        for ((type, rows) in seed["rows"]!!.jsonObject) {
            model.type(type)
            for (r in rows.jsonArray) table(type)[pidOf(r.jsonObject)] = r.jsonObject.toMutableMap()
        }
    }

    private fun table(type: String) = tables.getOrPut(type) { LinkedHashMap() }

    /** Runs [block] so that a refusal leaves every row as it was. */
    fun <T> atomically(block: () -> T): T {
        val kept = tables.mapValues { (_, t) -> LinkedHashMap(t.mapValues { it.value.toMutableMap() }) }
        try {
            return block()
        } catch (e: Refusal) {
            tables.clear()
            tables.putAll(kept)
            throw e
        }
    }

    fun rows(type: String): List<Row> = table(type).values.toList()

    fun row(type: String, pid: String?): Row? = pid?.let { tables[type]?.get(it) }

    fun text(row: Map<String, JsonElement>, field: String): String? = (row[field] as? JsonPrimitive)?.contentOrNull

    fun label(def: TypeDef): String = def.spec?.label ?: def.name

    /** The tenant scope: a tenant-owned row belongs to a tenant seen (or to none); a tenant is seen
     *  from itself or an ancestor; a row linked to tenants is seen from one of them; a link row is
     *  seen when the rows at its ends are. */
    fun visible(def: TypeDef, row: Map<String, JsonElement>, actor: Actor): Boolean {
        if (actor.master) return true
        def.tenantField?.let { f -> return text(row, f).let { it == null || visibleRow(model.type("Tenant"), it, actor) != null } }
        if (def.name == "Tenant") {
            var t: Map<String, JsonElement>? = row
            while (t != null) {
                if (pidOf(t) == actor.tenant) return true
                t = row("Tenant", text(t, "parentTenant"))
            }
            return false
        }
        val toTenants = def.many.entries.firstOrNull { it.value.kind == RelationKind.MANY_TO_MANY && it.value.target == "Tenant" }
            ?: return def.spec?.linkTable != true || def.refs.all { (f, r) -> text(row, f).let { it == null || visibleRow(model.type(r.target), it, actor) != null } }
        return pidOf(row) == actor.user || related(def, row, toTenants.key).any { pidOf(it) == actor.tenant }
    }

    fun visibleRow(def: TypeDef, pid: String?, actor: Actor): Row? = row(def.name, pid)?.takeIf { visible(def, it, actor) }

    /** The rows of a to-many relation of [row]. */
    fun related(def: TypeDef, row: Map<String, JsonElement>, name: String): List<Row> {
        val m = def.many.getValue(name)
        val pid = pidOf(row)
        if (m.kind == RelationKind.ONE_TO_MANY) return rows(m.target).filter { text(it, m.inverse!!) == pid }
        val (link, toMe, toThem) = model.link(def.name, m.target)
        return rows(link.name).filter { text(it, toMe) == pid }.mapNotNull { row(m.target, text(it, toThem)) }
    }

    /** The member names along an UPPER_SNAKE key, `__` per hop (`PARENT_TENANT__CODE`). */
    fun path(def: TypeDef, key: String): List<String> {
        var at = def
        return key.split("__").map { part ->
            val name = at.member(part) ?: throw Refusal("${label(at)} has no field $part.")
            at.refs[name]?.let { at = model.type(it.target) }
            name
        }
    }

    /** The text at [path] from [row]; a reference at its end gives the pid. */
    fun valueAt(def: TypeDef, row: Map<String, JsonElement>, path: List<String>): String? {
        var at = def
        var r: Map<String, JsonElement> = row
        for ((i, name) in path.withIndex()) {
            val ref = at.refs[name]
            if (ref == null || i == path.lastIndex) return text(r, name)
            r = row(ref.target, text(r, name)) ?: return null
            at = model.type(ref.target)
        }
        return null
    }

    /** `search<Plural>(request)`: term, exact match, linkedTo, filters, order and paging. */
    fun search(def: TypeDef, request: JsonObject, actor: Actor): Pair<List<Row>, Int> {
        if (!actor.holds(def.readCode)) throw Refusal("You may not read ${label(def)}.")
        var rows = rows(def.name).filter { visible(def, it, actor) }
        (request["linkedTo"] as? JsonObject)?.let { linked ->
            val member = path(def, linked.str("field").orEmpty()).single()
            val pid = linked.str("pid")
            rows = rows.filter { r ->
                if (member in def.many) related(def, r, member).any { pidOf(it) == pid } else text(r, member) == pid
            }
        }
        request.str("searchTerm")?.trim()?.takeIf { it.isNotEmpty() }?.let { term ->
            val exact = request.bool("matchExact")
            rows = rows.filter { r ->
                def.searched.any { p -> valueAt(def, r, p)?.let { if (exact) term in it else it.contains(term, true) } == true }
            }
        }
        val filters = (request["filters"] as? JsonArray).orEmpty().map { it.jsonObject }
        for ((key, group) in filters.groupBy { it.str("field").orEmpty() }) {
            val p = path(def, key)
            val (equal, ranged) = group.partition { (it.str("operator") ?: "EQ") == "EQ" }
            rows = rows.filter { r ->
                val v = valueAt(def, r, p)
                (equal.isEmpty() || equal.any { v.equals(it.str("value"), ignoreCase = !request.bool("matchExact")) }) &&
                    ranged.all { f -> v != null && compare(v, f.str("value").orEmpty()).let { c -> checks(f.str("operator")!!, c) } }
            }
        }
        val order = (request["orderBy"] as? JsonArray).orEmpty().map { it.jsonObject }
        if (order.isNotEmpty()) {
            val keys = order.map { path(def, it.str("field").orEmpty()) to (it.str("direction") == "DESC") }
            rows = rows.sortedWith { a, b ->
                keys.firstNotNullOfOrNull { (p, desc) ->
                    compareNullable(valueAt(def, a, p), valueAt(def, b, p)).let { if (desc) -it else it }.takeIf { it != 0 }
                } ?: 0
            }
        }
        val offset = request.int("offset") ?: 0
        val limit = request.int("limit")
        val page = rows.drop(offset).let { if (limit != null) it.take(limit) else it }
        return page to rows.size
    }

    private fun checks(op: String, c: Int): Boolean = when (op) {
        "GTE" -> c >= 0
        "LTE" -> c <= 0
        "GT" -> c > 0
        "LT" -> c < 0
        "NE" -> c != 0
        else -> throw Refusal("Unknown filter operator $op.")
    }

    /** Numbers by value, other text as text. */
    fun compare(a: String, b: String): Int {
        val x = a.toDoubleOrNull()
        val y = b.toDoubleOrNull()
        return if (x != null && y != null) x.compareTo(y) else a.compareTo(b)
    }

    private fun compareNullable(a: String?, b: String?): Int =
        if (a == null || b == null) compareValues(a, b) else compare(a, b)

    /**
     * `upsert<T>(input)`: the partial input the app sends. An existing row is named by pid and its
     * `lck` is checked and bumped; references come as `{pid}`, as a row to save, or as a key such
     * as `{code}`; collections come as arrays. A save that carries `lck` (a whole form) replaces
     * the collections it sends; one without (a new link) adds to them.
     */
    fun upsert(def: TypeDef, input: JsonObject, w: Write): Row {
        val pid = input.str("pid")
        val old = pid?.let { visibleRow(def, it, w.actor) ?: throw Refusal("That ${label(def)} is no longer there. Reload and try again.") }
        val lck = input["lck"]?.takeUnless { it is JsonNull }
        if (old != null && lck != null && (lck as JsonPrimitive).intOrNull != (old["lck"] as? JsonPrimitive)?.intOrNull) {
            throw Refusal("Someone else changed this ${label(def)} since you opened it. Reload it and try again.")
        }
        val row: Row = old?.toMutableMap() ?: mutableMapOf("pid" to JsonPrimitive(newPid()))
        val later = mutableListOf<Pair<String, JsonArray>>()
        val nested = Write(w.actor, w.actorName, w.txn, w.via ?: def.name)
        for ((k, v) in input) when (k) {
            "pid", "lck" -> Unit
            in def.scalars -> if (v is JsonNull) row.remove(k) else row[k] = v
            in def.refs -> refTo(def.refs.getValue(k).target, v, nested)?.let { row[k] = JsonPrimitive(it) } ?: row.remove(k)
            in def.many -> later += k to (v as? JsonArray ?: throw Refusal("$k takes a list."))
            else -> throw Refusal("${label(def)} has no field $k.")
        }
        if (old == null) {
            if ("createdBy" in def.refs && w.actor.user != null) row["createdBy"] = JsonPrimitive(w.actor.user)
            def.tenantField?.let { f -> if (f !in row && w.actor.tenant != null) row[f] = JsonPrimitive(w.actor.tenant) }
            // A tenant made by a tenant's member sits beneath that tenant, so it stays in its scope.
            if (def.name == "Tenant" && "parentTenant" !in row && !w.actor.master) w.actor.tenant?.let { row["parentTenant"] = JsonPrimitive(it) }
            for (f in def.spec?.fields.orEmpty()) if (f.required && f.editable && f.name !in row) throw Refusal("${f.label} is required.")
            for ((name, ref) in def.refs) if (ref.required && name !in row) throw Refusal("${label(def)} needs a ${name}.")
        }
        for (k in def.keys) {
            val v = text(row, k) ?: continue
            if (rows(def.name).any { pidOf(it) != pidOf(row) && text(it, k).equals(v, true) }) {
                throw Refusal("A ${label(def)} with this ${def.spec?.field(k)?.label ?: k} already exists.")
            }
        }
        val changes = (def.scalars.keys + def.refs.keys).filter { it != "lck" && text(row, it) != old?.let { o -> text(o, it) } }
        // A whole form that changes only the row's collections still bumps its lock.
        if (old == null || changes.isNotEmpty() || lck != null && later.isNotEmpty()) {
            if (!w.actor.holds(def.writeCode)) throw Refusal("You may not change ${label(def)}.")
            if ("lck" in def.scalars) row["lck"] = JsonPrimitive(((old?.get("lck") as? JsonPrimitive)?.intOrNull ?: -1) + 1)
            table(def.name)[pidOf(row)] = row
            if (old == null || changes.isNotEmpty()) {
                audit(def, pidOf(row), if (old == null) "CREATE" else "UPDATE", changes.map { Triple(it, old?.let { o -> text(o, it) }, text(row, it)) }, w)
            }
        }
        if (old == null) autoLinkTenant(def, row, w)
        for ((name, items) in later) saveMany(def, pidOf(row), name, items, nested, full = old == null || lck != null)
        return row
    }

    /** A new row of a type linked to tenants joins the session's tenant, so it stays in its scope. */
    private fun autoLinkTenant(def: TypeDef, row: Row, w: Write) {
        val tenant = w.actor.tenant ?: return
        val name = def.many.entries.firstOrNull { it.value.kind == RelationKind.MANY_TO_MANY && it.value.target == "Tenant" }?.key ?: return
        val (link, toMe, toThem) = model.link(def.name, "Tenant")
        if (related(def, row, name).isNotEmpty()) return
        if (!w.actor.holds(link.writeCode)) throw Refusal("You may not change ${label(link)}.")
        val pid = newPid()
        table(link.name)[pid] = mutableMapOf("pid" to JsonPrimitive(pid), toMe to JsonPrimitive(pidOf(row)), toThem to JsonPrimitive(tenant))
        audit(link, pid, "CREATE", listOf(Triple(toMe, null, pidOf(row)), Triple(toThem, null, tenant)), w)
    }

    /** The pid a reference value names, saving a nested row first when it carries fields. */
    private fun refTo(target: String, v: JsonElement, w: Write): String? {
        val def = model.type(target)
        return when {
            v is JsonNull -> null
            v is JsonPrimitive -> visibleRow(def, v.content, w.actor)?.let(::pidOf) ?: throw Refusal("That ${label(def)} is no longer there.")
            v !is JsonObject -> throw Refusal("A ${label(def)} reference must be an object.")
            v.keys == setOf("pid") -> refTo(target, v.getValue("pid"), w)
            v.keys.isNotEmpty() && "pid" !in v && def.keys.containsAll(v.keys) ->
                rows(target).firstOrNull { r -> visible(def, r, w.actor) && v.keys.all { text(r, it).equals(v.str(it), true) } }
                    ?.let(::pidOf) ?: throw Refusal("There is no ${label(def)} ${v.values.joinToString { (it as JsonPrimitive).content }}.")
            else -> pidOf(upsert(def, v, w))
        }
    }

    private fun saveMany(def: TypeDef, pid: String, name: String, items: JsonArray, w: Write, full: Boolean) {
        val m = def.many.getValue(name)
        val target = model.type(m.target)
        if (m.kind == RelationKind.ONE_TO_MANY) {
            val inverse = m.inverse!!
            val kept = items.map { pidOf(upsert(target, JsonObject(it.jsonObject + (inverse to pidRef(pid))), w)) }
            if (full) for (r in rows(target.name)) if (text(r, inverse) == pid && pidOf(r) !in kept && visible(target, r, w.actor)) delete(target, pidOf(r), w, target.writeCode)
            return
        }
        val (link, toMe, toThem) = model.link(def.name, m.target)
        val wanted = items.mapNotNull { refTo(m.target, it, w) }
        val had = rows(link.name).filter { text(it, toMe) == pid }
        for (p in wanted) if (had.none { text(it, toThem) == p }) upsert(link, JsonObject(mapOf(toMe to pidRef(pid), toThem to pidRef(p))), w)
        // A set replaces only what the caller can see: links to rows outside its tenant stay.
        val seen = had.filter { visible(link, it, w.actor) && visibleRow(target, text(it, toThem), w.actor) != null }
        if (full) for (r in seen) if (text(r, toThem) !in wanted) delete(link, pidOf(r), w, link.writeCode)
    }

    /**
     * `delete<T>(pid)`: link rows that point at the row go with it, and optional references to it
     * are cleared; a row that others still need is refused.
     */
    fun delete(def: TypeDef, pid: String, w: Write, code: String = def.deleteCode) {
        visibleRow(def, pid, w.actor) ?: throw Refusal("That ${label(def)} is no longer there.")
        if (!w.actor.holds(code)) throw Refusal("You may not delete ${label(def)}.")
        for (other in model.types.values) for ((f, ref) in other.refs) if (ref.target == def.name) {
            for (r in rows(other.name).filter { text(it, f) == pid }) when {
                other.spec?.linkTable == true -> delete(other, pidOf(r), w, other.writeCode)
                ref.required -> throw Refusal("This ${label(def)} is still used by a ${label(other)}.")
                else -> r.remove(f)
            }
        }
        table(def.name).remove(pid)
        audit(def, pid, "DELETE", emptyList(), w)
    }

    /** Removes a tenant and every row that belongs to it (tenant erasure). */
    fun erase(tenant: String) {
        for (def in model.types.values) {
            def.tenantField?.let { f -> table(def.name).values.removeIf { text(it, f) == tenant } }
        }
        for (def in model.types.values) for ((f, ref) in def.refs) {
            if (ref.target == "Tenant") table(def.name).values.forEach { if (text(it, f) == tenant) it.remove(f) }
        }
        table("Tenant").remove(tenant)
    }

    /** One AuditHeader per saved row, with an AuditLine per changed field; history reads them. */
    private fun audit(def: TypeDef, pid: String, action: String, changes: List<Triple<String, String?, String?>>, w: Write) {
        if (def.name == "AuditHeader" || def.name == "AuditLine") return
        val header = newPid()
        table("AuditHeader")[header] = listOfNotNull(
            "pid" to header, "tstamp" to now(), "txn" to w.txn, "action" to action, "entity" to def.name,
            "refPid" to pid, "actorKind" to "USER", "actor" to (w.actorName ?: "system"), w.actor.user?.let { "actorPid" to it },
            w.via?.takeIf { it != def.name }?.let { "via" to it }, w.actor.tenant?.let { "tenant" to it },
        ).associate { (k, v) -> k to JsonPrimitive(v) as JsonElement }.toMutableMap()
        for ((field, was, now) in changes) {
            val line = newPid()
            table("AuditLine")[line] = listOfNotNull(
                "pid" to line, "field" to field, was?.let { "oldValue" to it }, now?.let { "newValue" to it }, "auhd" to header,
            ).associate { (k, v) -> k to JsonPrimitive(v) as JsonElement }.toMutableMap()
        }
    }
}

fun pidRef(pid: String): JsonObject = JsonObject(mapOf("pid" to JsonPrimitive(pid)))
