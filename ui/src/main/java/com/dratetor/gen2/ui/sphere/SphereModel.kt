/*
 * Turns a sphere spec of node types, columns, paged collections and links into GraphQL query text
 * with variables, into display strings and colours for nodes, and into the JSON the scene reads.
 * The set of held codes gates the work: readable drops whole columns, and readableLinks drops
 * relations whose target cannot be read. The query builders select those readable paths, so the
 * text and caption functions find the leaves they format in the returned rows. On the view side,
 * shownNodes filters, orders and pages one LayerState. sceneLayers turns a trail of layers plus
 * their Shown pages into SceneLayer values with status captions, and the json extensions serialise
 * those for the scene.
 */
package com.dratetor.gen2.ui.sphere

import com.dratetor.gen2.ui.crud.at
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** A node key within its layer. */
typealias Key = String

internal const val HUB: Key = "#hub"

internal const val PAGE_SIZE: Int = 30

internal const val INLINE_ROWS: Int = 30

internal val PAGE_SIZES: List<Int> = listOf(12, 24, 30, 48, 96)

/**
 * A prefix tree of field names kept in insertion order; a null child marks a leaf field and a Tree
 * child marks a nested selection.
 */
private data class Tree(val children: MutableMap<String, Tree?> = linkedMapOf<String, Tree?>())

/**
 * Columns all of whose codes the caller holds. A column missing any code is dropped whole.
 */
internal fun readable(columns: List<SphereColumn>, held: Set<String>): List<SphereColumn> =
    columns.filter { column -> column.codes.all { it in held } }

/**
 * Leaf paths needed to draw one node: its readable text and caption columns and its status.
 */
internal fun nodePaths(type: SphereNodeType, held: Set<String>): List<String> =
    buildList {
        // Text and caption paths are joined, so distinct below selects a leaf shared by two
        // columns only once.
        addAll(readable(type.text, held).flatMap { it.paths })
        addAll(readable(type.caption, held).flatMap { it.paths })
        // The status is a single path, added whenever it is set, without any check against held
        // codes.
        type.status?.let(::add)
    }.distinct()

/** Render one leaf value. Generic by shape only: enum codes are humanised, never looked up. */
internal fun formatValue(value: JsonElement?, format: SphereFormat): String {
    // A missing value, JSON null, a primitive with null content or an empty string all render as
    // "", which columnText then drops.
    if (value == null || value is JsonNull) return ""
    // Objects and arrays render as their JSON text.
    val raw = (if (value is JsonPrimitive) value.contentOrNull ?: return "" else value.toString())
        .ifEmpty { return "" }
    return when (format) {
        SphereFormat.TEXT -> raw
        SphereFormat.ENUM -> humanize(raw)
        SphereFormat.NUMBER -> localeText(raw, LocaleKind.NUMBER)
        // Only the exact text "true" gives Yes; any other non-empty text, such as "1", gives No.
        SphereFormat.BOOLEAN -> if (raw == "true") "Yes" else "No"
        SphereFormat.DATE -> localeText(raw, LocaleKind.DATE)
        SphereFormat.DATETIME -> localeText(raw, LocaleKind.DATETIME)
    }
}

/**
 * Underscores become spaces before trimming, so "ON_HOLD" becomes "on hold" and then "On hold".
 */
internal fun humanize(value: String): String =
    value.replace('_', ' ').trim().lowercase().replaceFirstChar { it.uppercase() }

/**
 * The text a column contributes for one row: its non-empty leaf values joined by spaces, in path order.
 */
internal fun columnText(column: SphereColumn, row: JsonObject): String =
    column.paths.map { formatValue(row.at(it), column.format).trim() }
        .filter { it.isNotEmpty() }
        .joinToString(" ")

/**
 * A pid that is missing or not a primitive gives "".
 */
private fun idOf(row: JsonObject): String = (row["pid"] as? JsonPrimitive)?.contentOrNull.orEmpty()

/**
 * When every readable text column is empty, the label stands in, with the last six pid characters
 * when a pid exists: label "Order" and pid "ab123456" give "Order …123456".
 */
internal fun nodeText(type: SphereNodeType, row: JsonObject, held: Set<String>): String =
    readable(type.text, held).map { columnText(it, row) }.filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null }
        ?: idOf(row).let { if (it.isEmpty()) type.label else "${type.label} …${it.takeLast(6)}" }

/**
 * Columns named skip are left out. Values are joined with " · ", so NUMBER column "Qty" with value
 * 3 and text column "Paris" give "Qty 3 · Paris", with the number in its locale form.
 */
internal fun nodeCaption(type: SphereNodeType, row: JsonObject, held: Set<String>, skip: String? = null): String =
    readable(type.caption, held)
        .filter { skip == null || it.name != skip }
        .map { column ->
            val value = columnText(column, row)
            // Numbers and booleans are prefixed with their column's label.
            if (value.isNotEmpty() && (column.format == SphereFormat.NUMBER || column.format == SphereFormat.BOOLEAN))
                "${column.label} $value"
            else value
        }
        .filter { it.isNotEmpty() }
        .joinToString(" · ")

/**
 * Reads the status key straight from the row's top level, unformatted, and turns empty text into
 * null.
 */
internal fun nodeStatus(type: SphereNodeType, row: JsonObject): String? =
    type.status?.let { (row[it] as? JsonPrimitive)?.contentOrNull }?.ifEmpty { null }

/**
 * Render dotted leaf paths into a nested GraphQL selection. Paths sharing a prefix merge into one
 * sub-selection, and every level selects `pid` first.
 */
@Suppress("LoopWithTooMuchOrNesting")
internal fun selectionOf(paths: List<String>, indent: String): String {
    // Builds the prefix tree first, so the paths "customer.name" and "customer.code" share one
    // customer node.
    val root = Tree()
    paths.forEach { path ->
        val parts = path.split(".")
        var at = root
        parts.forEachIndexed { index, part ->
            if (index == parts.lastIndex) {
                // getOrPut keeps an existing subtree, so a path that is also a prefix of another
                // path stays a sub-selection.
                at.children.getOrPut(part) { null }
            } else {
                // A null leaf already stored here is replaced by a new Tree, so "a" followed by
                // "a.b" also gives a sub-selection under a.
                at = at.children[part] ?: Tree().also { at.children[part] = it }
            }
        }
    }
    fun render(tree: Tree, indent: String): String = buildList {
        // pid opens every level, and an explicit "pid" child is skipped below so it is not
        // selected twice. For example, ["name", "customer.name"] gives pid, name, customer { pid,
        // name }, with each nested level indented two more spaces.
        add("${indent}pid")
        tree.children.forEach { (field, below) ->
            if (field != "pid") {
                if (below == null) add("$indent$field")
                else {
                    add("$indent$field {")
                    add(render(below, "$indent  "))
                    add("$indent}")
                }
            }
        }
    }.joinToString("\n")
    return render(root, indent)
}

/** A relation is offered only when the caller may read its target. */
internal fun readableLinks(sphere: SphereSpec, type: SphereNodeType, held: Set<String>): List<SphereLink> =
    type.links.filter { held.contains(sphere.nodes[it.target]?.read ?: return@filter false) }

/**
 * Builds one query that counts every paged table in tables with limit 0 and totalRows, and that
 * can also read the root node by the tenant code. It returns null when there is nothing to ask.
 */
internal fun tenantRead(
    sphere: SphereSpec,
    tables: List<String>,
    held: Set<String>,
    tenantCode: String,
): SphereRead? {
    val root = sphere.root
    val rootType = sphere.nodes[root]
    val rootLookup = sphere.rootLookup
    // The root is read only if a lookup field exists, the root read code is held and the tenant
    // code is non-empty.
    val withRoot = rootLookup != null && rootType != null && held.contains(rootType.read) && tenantCode.isNotEmpty()
    val aliases = linkedMapOf<Key, String>()
    val parts = mutableListOf<String>()
    var needsTenant = false
    tables.forEachIndexed { index, entity ->
        val type = sphere.nodes[entity] ?: return@forEachIndexed
        val paged = type.paged ?: return@forEachIndexed
        // Aliases come from the position in tables, so skipped entries leave gaps, for example t0
        // then t2.
        val alias = "t$index"
        aliases[entity] = alias
        // The tenant argument is added only for collections that require it. needsTenant then
        // makes the header declare $tenantCode.
        val tenant = if (paged.requiresTenantCode) ", tenantCode: \$tenantCode" else ""
        needsTenant = needsTenant || paged.requiresTenantCode
        parts += "  $alias: ${paged.field}(${paged.argName}: { limit: 0$tenant }) {\n    totalRows\n  }"
    }
    if (withRoot && rootType != null) {
        val columns = rootType.text + rootType.caption + rootType.details
        val paths = readable(columns, held).flatMap { it.paths } +
            listOfNotNull(rootType.status)
        // Inserted at position 0 so the root selection comes before the counts.
        parts.add(0, "  root: $rootLookup(code: \$code) {\n${selectionOf(paths.distinct(), "    ")}\n  }")
    }
    if (parts.isEmpty()) return null
    // The declarations match exactly the variables put below, and both variables carry the same
    // tenantCode value.
    val declared = listOfNotNull(if (withRoot) "\$code: String!" else null, if (needsTenant) "\$tenantCode: String" else null)
    val header = if (declared.isEmpty()) "query SphereTenant" else "query SphereTenant(${declared.joinToString(", ")})"
    return SphereRead(
        "$header {\n${parts.joinToString("\n")}\n}",
        buildJsonObject {
            if (withRoot) put("code", tenantCode)
            if (needsTenant) put("tenantCode", tenantCode)
        },
        aliases,
        withRoot,
    )
}

/**
 * The whole argument object is one variable of argType, which searchRequest builds. Types without
 * paging give null.
 */
internal fun rowsDocument(type: SphereNodeType, held: Set<String>): String? {
    val paged = type.paged ?: return null
    val paths = nodePaths(type, held)
    return "query SphereRows(\$${paged.argName}: ${paged.argType}) {\n" +
        "  ${paged.field}(${paged.argName}: \$${paged.argName}) {\n    totalRows\n    rows {\n${selectionOf(paths, "      ")}\n    }\n  }\n}"
}

/**
 * One round trip for a node opened from a row: the node by its id with its to-one relations, plus
 * every paged collection relation in [links], each fetched inline as a window of [inline] rows with
 * its total.
 */
internal fun linksRead(
    sphere: SphereSpec,
    type: SphereNodeType,
    links: List<SphereLink>,
    held: Set<String>,
    pid: String,
    tenantCode: String,
    inline: Int,
): SphereRead {
    val declared = mutableListOf("\$${type.idArg}: ID!")
    val aliases = linkedMapOf<Key, String>()
    val variables = buildJsonObject {
        put(type.idArg, pid)
        links.filter { it.many && it.member != null && sphere.nodes[it.target]?.paged != null }.forEachIndexed { index, link ->
            val target = sphere.nodes.getValue(link.target)
            val paged = target.paged!!
            val alias = "c$index"
            // Aliases are keyed by link field, not by target entity, so two links to one entity
            // stay apart.
            aliases[link.field] = alias
            declared.add("\$$alias: ${paged.argType}")
            putJsonObject(alias) {
                if (paged.requiresTenantCode) put("tenantCode", tenantCode)
                putJsonObject("linkedTo") {
                    put("field", link.member)
                    put("pid", pid)
                }
                // Only a limit is sent, with no offset, so each collection returns its first
                // window of inline rows.
                put("limit", inline)
            }
        }
    }
    // To-one relations are nested in the node's own selection. getValue throws if a link target is
    // not in sphere.nodes.
    val single = links.filter { !it.many }.map { link ->
        val target = sphere.nodes.getValue(link.target)
        "    ${link.field} {\n${selectionOf(nodePaths(target, held), "      ")}\n    }"
    }
    val parts = mutableListOf(
        "  ${type.singleField}(${type.idArg}: \$${type.idArg}) {\n    pid${if (single.isEmpty()) "" else "\n" + single.joinToString("\n")}\n  }",
    )
    links.filter { it.many && it.member != null && sphere.nodes[it.target]?.paged != null }.forEachIndexed { index, link ->
        val target = sphere.nodes.getValue(link.target)
        val paged = target.paged!!
        parts += "  c$index: ${paged.field}(${paged.argName}: \$c$index) {\n    totalRows\n    rows {\n${selectionOf(nodePaths(target, held), "      ")}\n    }\n  }"
    }
    return SphereRead("query SphereLinks(${declared.joinToString(", ")}) {\n${parts.joinToString("\n")}\n}", variables, aliases)
}

/**
 * The union of readable text, caption and detail paths plus the status. nodePaths repeats text and
 * caption, so distinct removes the duplicates.
 */
internal fun detailsDocument(type: SphereNodeType, held: Set<String>): String {
    val columns = type.text + type.caption + type.details
    val paths = readable(columns, held).flatMap { it.paths } +
        nodePaths(type, held)
    return "query SphereDetails(\$${type.idArg}: ID!) {\n  ${type.singleField}(${type.idArg}: \$${type.idArg}) {\n${selectionOf(paths.distinct(), "    ")}\n  }\n}"
}

internal fun searchRequest(
    type: SphereNodeType,
    query: TableQuery,
    tenantCode: String,
    linked: LinkedRows? = null,
): JsonObject {
    // Requires a paged type; the !! throws otherwise.
    val paged = type.paged!!
    return buildJsonObject {
        put("limit", query.size)
        // Pages are zero-based: page 2 with size 30 gives offset 60.
        put("offset", query.page * query.size)
        linked?.let {
            putJsonObject("linkedTo") {
                put("field", it.member)
                put("pid", it.pid)
            }
        }
        // A blank search sends neither searchTerm nor matchExact.
        if (query.search.trim().isNotEmpty()) {
            put("searchTerm", query.search.trim())
            put("matchExact", query.exact)
        }
        // A sort field with no entry in orderBy is dropped without notice. At most one order entry
        // is sent.
        query.sort?.let { sort ->
            paged.orderBy[sort.field]?.let { field ->
                putJsonArray("orderBy") {
                    add(buildJsonObject {
                        put("field", field)
                        put("direction", if (sort.descending) "DESC" else "ASC")
                    })
                }
            }
        }
        // Filters are kept only when their field maps through filterBy and their value is not
        // blank. The mapped field name and the operator's enum name are sent.
        val filters = query.filters.filter { paged.filterBy[it.field] != null && it.value.trim().isNotEmpty() }
        if (filters.isNotEmpty()) {
            putJsonArray("filters") {
                filters.forEach { filter ->
                    add(buildJsonObject {
                        put("field", paged.filterBy.getValue(filter.field))
                        put("value", filter.value.trim())
                        put("operator", filter.operator.name)
                    })
                }
            }
        }
        if (paged.requiresTenantCode) put("tenantCode", tenantCode)
    }
}

/* -------- colour from data -------- */

private data class Hsl(val h: Double, val s: Double, val l: Double)

/**
 * Accepts exactly six hex digits, with an optional leading # and surrounding spaces, so "#ff8000"
 * gives [255, 128, 0]. Shorthand or alpha forms give null.
 */
private fun parseHex(hex: String): IntArray? =
    Regex("^#?([0-9a-fA-F]{6})$").matchEntire(hex.trim())?.groupValues?.get(1)?.toInt(16)?.let {
        intArrayOf((it shr 16) and 0xff, (it shr 8) and 0xff, it and 0xff)
    }

private fun toHsl(hex: String): Hsl {
    // An unparsable colour falls back to mid grey, which has zero saturation.
    val (r, g, b) = (parseHex(hex) ?: intArrayOf(128, 128, 128)).map { it / 255.0 }
    val max = maxOf(r, g, b)
    val min = minOf(r, g, b)
    val l = (max + min) / 2
    // Grey has no hue, so hue and saturation are zero.
    if (max == min) return Hsl(0.0, 0.0, l)
    val d = max - min
    val s = if (l > 0.5) d / (2 - max - min) else d / (max + min)
    val h =
        when (max) {
            // The hue is first measured in sixths of the colour wheel. The +6 keeps the red sector
            // non-negative, and the division by 6 below scales it into 0..1.
            r -> (g - b) / d + if (g < b) 6 else 0
            g -> (b - r) / d + 2
            else -> (r - g) / d + 4
        }
    return Hsl(h / 6, s, l)
}

/**
 * Converts HSL back to RGB. The red and blue channels sample the hue shifted by plus and minus one
 * third.
 */
private fun toHex(c: Hsl): String {
    fun channel(p: Double, q: Double, t: Double): Double {
        var x = t
        // Wraps the shifted hue into 0..1 before choosing the piece of the curve.
        if (x < 0) x += 1
        if (x > 1) x -= 1
        return when {
            x < 1.0 / 6 -> p + (q - p) * 6 * x
            x < 0.5 -> q
            x < 2.0 / 3 -> p + (q - p) * (2.0 / 3 - x) * 6
            else -> p
        }
    }
    val q = if (c.l < 0.5) c.l * (1 + c.s) else c.l + c.s - c.l * c.s
    val p = 2 * c.l - q
    return "#" + listOf(c.h + 1.0 / 3, c.h, c.h - 1.0 / 3)
        .joinToString("") { hexPart(channel(p, q, it)) }
}

/**
 * Clamps to 0..1, scales to 0..255, rounds, and writes two lowercase hex digits.
 */
private fun hexPart(v: Double): String =
    (kotlin.math.min(1.0, kotlin.math.max(0.0, v)) * 255).roundToInt().toString(16).padStart(2, '0')

/** A neon that stays visible against the scene background: luminance and saturation only. */
internal fun tableColor(hex: String, dark: Boolean): String {
    // Dark scenes get saturation of at least 0.72 and lightness within 0.58..0.68. Light scenes
    // get saturation within 0.62..0.8 and lightness scaled by 0.7, then clamped to 0.3..0.4. A bad
    // hex on a dark scene therefore gives hue 0, s 0.72 and l 0.58, which is "#e14747".
    val c = toHsl(hex)
    return if (dark) toHex(Hsl(c.h, maxOf(c.s, 0.72), minOf(maxOf(c.l, 0.58), 0.68)))
    else toHex(Hsl(c.h, minOf(maxOf(c.s, 0.62), 0.8), minOf(maxOf(c.l * 0.7, 0.3), 0.4)))
}

/**
 * Statuses are matched against a fixed vocabulary; anything outside it colours neutral.
 */
internal fun statusTone(value: String?): StatusTone {
    // Matching is case-insensitive because the value is uppercased first. A null value is neutral.
    val v = value?.uppercase() ?: return StatusTone.NEUTRAL
    // Patterns are anchored, so the whole value must match, and the first tone in list order wins.
    // "partially_shipped" falls to WAITING through PARTIALLY_\w+.
    return TONES.firstOrNull { (_, pattern) -> pattern.matches(v) }?.first ?: StatusTone.NEUTRAL
}

/**
 * Each tone has one fixed colour for dark scenes and one for light scenes.
 */
internal fun toneColor(tone: StatusTone, dark: Boolean): String =
    when (tone) {
        StatusTone.GOOD -> if (dark) "#34d399" else "#047857"
        StatusTone.WAITING -> if (dark) "#fbbf24" else "#b45309"
        StatusTone.STOPPED -> if (dark) "#f87171" else "#b91c1c"
        StatusTone.AWAY -> if (dark) "#94a3b8" else "#475569"
        StatusTone.NEUTRAL -> if (dark) "#7dd3fc" else "#0369a1"
    }

private val TONES: List<Pair<StatusTone, Regex>> =
    listOf(
        StatusTone.GOOD to
            Regex(
                "^(ACTIVE|OPEN|OPENED|ISSUED|POSTED|PAID|COMPLETE|COMPLETED|APPROVED|ACCEPTED|" +
                    "CONFIRMED|DELIVERED|RECEIVED|INVOICED|CONVERTED|READY|DONE|VALID|YES)\$",
            ),
        StatusTone.WAITING to
            Regex(
                "^(DRAFT|PENDING|NEW|QUOTED|AWAITING|PARTIAL|PARTIALLY_\\w+|ON_HOLD|WAITING|" +
                    "IN_PROGRESS|PROCESSING|SENT)\$",
            ),
        StatusTone.STOPPED to
            Regex(
                "^(SUSPENDED|CANCEL|CANCELLED|CANCELED|USER_CANCELLED|REJECTED|REVOKED|VOID|VOIDED|" +
                    "DELETED|OVERDUE|FAILED|DECLINED|BLOCKED|NO)\$",
            ),
        StatusTone.AWAY to Regex("^(ARCHIVED|CLOSED|INACTIVE|EXPIRED|RETIRED)\$"),
    )

/* -------- view model -------- */

/** Bubble size grows with `log₁₀(count + 1)`. */
internal fun tableSize(count: Int?): Double = 1.05 + 0.38 * log10(((count ?: 0) + 1).toDouble())

/**
 * Table layers are paged by the server, so their items pass through as received, starting at page
 * × size. Other layers are filtered and paged here.
 */
internal fun shownNodes(layer: LayerState): Shown =
    if (layer.kind == NodeKind.TABLE) {
        Shown(layer.items, layer.total, layer.query.page * layer.query.size)
    } else {
        val term = layer.query.search.trim().lowercase()
        // A tenant layer hides the "more" group unless showMore is set. A row layer hides nodes
        // whose link is in hidden. The search term is matched case-insensitively against text,
        // caption and link label.
        val filtered = layer.items.filter { node ->
            (layer.kind != NodeKind.TENANT || node.group != "more" || layer.showMore) &&
                (layer.kind != NodeKind.ROW || node.link == null || node.link !in layer.hidden) &&
                (
                    term.isEmpty() ||
                        "${node.text} ${node.caption} ${node.linkLabel.orEmpty()}"
                            .lowercase()
                            .contains(term)
                    )
        }
        // LINKS keeps the received order. Otherwise nodes are sorted by text with a numeric-aware
        // comparison, reversed for ZA.
        val ordered = if (layer.order == Order.LINKS) filtered
        else {
            val direction = if (layer.order == Order.ZA) -1 else 1
            filtered.sortedWith { a, b -> direction * localeCompareNumeric(a.text, b.text) }
        }
        if (layer.kind == NodeKind.TENANT) {
            // Tenant layers show every remaining node on one page.
            Shown(ordered, ordered.size, 0)
        } else {
            // Row layers page locally over the items they already hold.
            val page = minOf(layer.query.page * layer.query.size, maxOf(0, ordered.size - 1))
            // The start is clamped to the last item and snapped to a page boundary. With size 30,
            // page 5 and 40 items, min(150, 39) = 39 gives from 30, so items 30..39 show. An empty
            // list starts at 0.
            val from = (page / layer.query.size) * layer.query.size
            Shown(ordered.drop(from).take(layer.query.size), ordered.size, from)
        }
    }

internal fun visibleTables(
    sphere: SphereSpec,
    held: Set<String>,
    composites: Collection<String>,
    tables: Collection<String>,
): Pair<List<SphereTable>, List<SphereTable>> {
    // A table is offered only if its type is paged, its read code is held, and one of its screens
    // is in composites or its entity is in tables.
    fun offered(table: SphereTable): Boolean {
        val type = sphere.nodes[table.entity] ?: return false
        return type.paged != null && held.contains(type.read) &&
            (table.screens.any { it in composites } || table.entity in tables)
    }

    val primary = sphere.tables.filter(::offered)
    val shown = primary.map { it.entity }.toSet()
    // Entries of the extra list whose entity is already primary are dropped, so no table appears
    // in both lists.
    val more = sphere.more.filter { offered(it) && it.entity !in shown }
    return primary to more
}

/**
 * A row node. Its caption leaves out the column named by [inverse], or by the link's inverse when
 * no [inverse] is given.
 */
internal fun rowNode(
    sphere: SphereSpec,
    type: SphereNodeType,
    entity: Key,
    row: JsonObject,
    held: Set<String>,
    key: String,
    link: SphereLink? = null,
    inverse: String? = null,
): ViewNode {
    val id = row.idString()
    // Size is fixed at 1.0. The node can expand when at least one of its links is readable.
    return ViewNode(
        key = key,
        kind = NodeKind.ROW,
        entity = entity,
        text = nodeText(type, row, held),
        caption = nodeCaption(type, row, held, inverse ?: link?.inverse),
        color = type.color,
        size = 1.0,
        expandable = readableLinks(sphere, type, held).isNotEmpty(),
        status = nodeStatus(type, row),
        link = link?.field,
        pid = id,
        linkLabel = link?.label,
    )
}

/**
 * The key is the link field plus ":*". The badge shows the total as a count, and bubble size grows
 * with it. link.member!! throws for a link without a member.
 */
internal fun collectionNode(
    link: SphereLink,
    target: SphereNodeType,
    total: Int,
    ofPid: String,
    ofText: String,
): ViewNode =
    ViewNode(
        key = "${link.field}:*",
        kind = NodeKind.TABLE,
        entity = link.target,
        text = link.label,
        caption = "",
        color = target.color,
        size = tableSize(total),
        expandable = true,
        badge = localeText(total.toString(), LocaleKind.COUNT),
        link = link.field,
        linkLabel = link.label,
        count = total,
        linked = LinkedRows(link.member!!, ofPid, ofText, link.inverse),
    )

/**
 * Identifies a fetch by everything that shapes it. The table key includes the linkage and the
 * query's string form, so a new page, search or sort gives a new key.
 */
internal fun fetchKey(layer: LayerState, tables: String): String =
    when (layer.kind) {
        NodeKind.TENANT -> "tenant|$tables"
        NodeKind.TABLE -> "table|${layer.entity}|${layer.linked?.member.orEmpty()}|${layer.linked?.pid.orEmpty()}|${layer.query}"
        NodeKind.ROW -> "row|${layer.entity}|${layer.pid}"
    }

/* -------- small JSON readers -------- */

internal fun JsonObject.idString(): String = (this["pid"] as? JsonPrimitive)?.contentOrNull.orEmpty()

/**
 * A missing or non-object value gives an empty list, and entries that are not objects are dropped.
 */
internal fun JsonElement?.rows(): List<JsonObject> =
    ((this as? JsonObject)?.get("rows") as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/**
 * Null when totalRows is absent or its text is not an integer.
 */
internal fun JsonElement?.totalRows(): Int? =
    ((this as? JsonObject)?.get("totalRows") as? JsonPrimitive)?.contentOrNull?.toIntOrNull()

/* -------- scene protocol -------- */

internal fun SceneTheme.json(): String =
    buildJsonObject {
        // Only the dark flag is mapped; the other theme fields are copied as they are.
        put("mode", if (dark) "dark" else "light")
        put("background", background)
        put("text", text)
        put("muted", muted)
        put("accent", accent)
        put("accent2", accent2)
        put("font", font)
    }.toString()

/**
 * Optional fields are left out rather than written as null. The pid, link, entity and count stay
 * on the app side.
 */
private fun ViewNode.sceneJson(): JsonObject =
    buildJsonObject {
        put("key", key)
        put("kind", kind.scene)
        put("text", text)
        put("caption", caption)
        put("color", color)
        status?.let { put("status", it) }
        badge?.let { put("badge", it) }
        group?.let { put("group", it) }
        put("size", size)
        put("expandable", expandable)
    }

internal fun NodeRef.json(): JsonObject =
    buildJsonObject {
        put("layerId", layerId)
        put("key", key)
    }

internal fun List<SceneLayer>.json(): String =
    buildJsonArray {
        this@json.forEach { layer ->
            add(
                buildJsonObject {
                    put("id", layer.id)
                    put("hub", layer.hub.sceneJson())
                    putJsonArray("nodes") { layer.nodes.forEach { add(it.sceneJson()) } }
                    // The parent reference and expected count appear only when set.
                    layer.parent?.let { put("parent", it.json()) }
                    put("loading", layer.loading)
                    layer.expected?.let { put("expected", it) }
                },
            )
        }
    }.toString()

/**
 * shown must hold an entry for every layer id in the trail; getValue throws otherwise.
 */
internal fun sceneLayers(trail: List<LayerState>, shown: Map<Key, Shown>): List<SceneLayer> =
    trail.map { layer ->
        val page = shown.getValue(layer.id)
        // Ceiling division with at least one page: a total of 61 at size 30 gives 3 pages, and a
        // total of 0 gives 1.
        val pages = maxOf(1, (page.total + layer.query.size - 1) / layer.query.size)
        // The first matching case wins: error, then loading, then the tenant caption, then empty,
        // then the page indicator. From 30 at size 30 with 3 pages gives "Page 2 of 3".
        val caption =
            when {
                layer.error != null -> "Could not be read"
                layer.loading -> "Loading…"
                layer.kind == NodeKind.TENANT -> layer.hub.caption
                page.total == 0 -> if (layer.kind == NodeKind.TABLE) "No rows" else "Nothing linked"
                pages > 1 -> "Page ${page.from / layer.query.size + 1} of $pages"
                else -> layer.hub.caption
            }
        // expected is set only for table layers: the hub count capped at the page size, so a count
        // of 61 at size 30 gives 30.
        SceneLayer(
            id = layer.id,
            hub = layer.hub.copy(caption = caption),
            nodes = page.nodes,
            parent = layer.parent,
            loading = layer.loading,
            expected = if (layer.kind == NodeKind.TABLE) (layer.hub.count?.let { minOf(it, layer.query.size) }) else null,
        )
    }
