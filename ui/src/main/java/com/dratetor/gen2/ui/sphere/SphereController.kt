package com.dratetor.gen2.ui.sphere

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dratetor.gen2.ui.data.GraphQLClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The live state of the explorable sphere for one tenant: the trail of drilled
 * levels, the picked node and what the panel shows for it.
 */
internal class SphereController(
    private val sphere: SphereSpec,
    private val graphql: GraphQLClient,
    private val scope: CoroutineScope,
    host: SphereHost,
) {
    /** The checkpoints the host holds. */
    private val held: Set<String> = host.checkpoints.toSet()

    private val tenantCode: String = host.tenantCode

    private val visible: Pair<List<SphereTable>, List<SphereTable>> =
        visibleTables(sphere, held, host.composites, host.tables)

    /** The visible tables' entities, joined; part of the memory and fetch keys. */
    private val tablesKey: String =
        (visible.first + visible.second).joinToString(",") { it.entity }

    /**
     * A remembered trail is reused only when sphere, viewer, tenant and visible tables all match;
     * otherwise the walk starts at the tenant level. Only the single last walk is kept, shared by
     * every controller.
     */
    private val memoryKey: String =
        sphere.name + "|" + host.viewer + "|" + tenantCode + "|" + tablesKey

    /** The drilled levels, tenant first. */
    var trail: List<LayerState> by mutableStateOf(
        remembered?.takeIf { it.first == memoryKey }?.second ?: listOf(tenantLayer()),
    )
        private set

    /** The picked node. */
    var selected: NodeRef? by mutableStateOf(null)
        private set

    /** What the panel is showing, or null when nothing is picked. */
    var details: DetailsState? by mutableStateOf(null)
        private set

    /** The fetch key each level was last asked for, by layer id. */
    private val requested = LinkedHashMap<String, String>()

    /**
     * Must stay below the declaration of requested, since properties initialise in order. A fresh
     * controller has no requests, so even a remembered trail is fetched again for every level.
     */
    init {
        sync()
    }

    /** The deepest level of the trail. */
    val focus: LayerState get() = trail.last()

    /**
     * True when some visible tables are reached under the "more" edge.
     */
    val moreAvailable: Boolean get() = visible.second.isNotEmpty()

    /** A tenant with nothing at all inside its reach, rather than one still loading. */
    val noTables: Boolean
        get() = focus.kind == NodeKind.TENANT && !focus.loading &&
            visible.first.isEmpty() && visible.second.isEmpty()

    private fun tenantLayer(): LayerState {
        val type = sphere.nodes[sphere.root]
        val hub = ViewNode(
            key = "#hub",
            kind = NodeKind.TENANT,
            entity = sphere.root,
            text = tenantCode.ifEmpty { type?.label ?: "Tenant" },
            caption = "",
            color = type?.color ?: "#6366f1",
            size = 1.0,
            expandable = true,
        )
        return LayerState(layerId(), NodeKind.TENANT, sphere.root, hub)
    }

    /** Moves to [next], remembers it, and fetches what its levels lack. */
    private fun moveTrail(next: List<LayerState>) {
        // The new trail is stored and remembered before sync, so sync fetches for exactly these
        // layers.
        trail = next
        remembered = memoryKey to next
        sync()
    }

    /** Rewrites whatever stands at [id], if it has not been walked away from. */
    fun update(id: String, change: (LayerState) -> LayerState) {
        // An id not in the trail leaves every layer as it was, and sync then launches nothing.
        moveTrail(trail.map { if (it.id == id) change(it) else it })
    }

    // ---- fetching ----

    /** Reconciles what the trail holds with what it has been fetched for. */
    private fun sync() {
        // Forgets requests for layers no longer in the trail. Their loads still in flight then
        // fail the current check and leave the trail alone.
        val ids = trail.mapTo(HashSet()) { it.id }
        requested.keys.retainAll(ids)
        trail.forEach { layer ->
            val key = fetchKey(layer, tablesKey)
            // Fetches only when the fetch key has changed. Moving to a trail whose layers keep
            // their keys launches nothing, and a layer that comes back under a changed key is
            // fetched again.
            if (requested[layer.id] != key) {
                requested[layer.id] = key
                scope.launch { load(layer, key) }
            }
        }
    }

    /** Rewrites one layer in the live trail, without fetching again. */
    private fun patch(id: String, change: (LayerState) -> LayerState) {
        // Unlike moveTrail this never calls sync, so a load writing its own results cannot start
        // another load.
        trail = trail.map { if (it.id == id) change(it) else it }
        remembered = memoryKey to trail
    }

    private suspend fun load(layer: LayerState, key: String) {
        // A load is current only while its layer still asks for this exact key. Dropping the layer
        // from the trail or asking it for another key turns every later result of this load into a
        // no-op.
        val current = { requested[layer.id] == key }
        patch(layer.id) { it.copy(loading = true, error = null) }
        try {
            when (layer.kind) {
                NodeKind.TENANT -> loadTenant(layer, current)
                NodeKind.TABLE -> loadTable(layer, current)
                NodeKind.ROW -> loadRow(layer, current)
            }
        } catch (e: Throwable) {
            // A failure is shown only if this request is still the current one; a stale failure is
            // dropped.
            if (current()) patch(layer.id) { it.copy(loading = false, error = describe(e)) }
        }
    }

    /** One read for the tenant's root row and the counts of every visible table. */
    private suspend fun loadTenant(layer: LayerState, current: () -> Boolean) {
        val entities = visible.first.map { it.entity } + visible.second.map { it.entity }
        val read = tenantRead(sphere, entities, held, tenantCode)
        val data = if (read == null) {
            // Nothing to read: no request is made.
            JsonObject(emptyMap())
        } else {
            graphql.execute(read.document, read.variables)
        }
        if (!current()) return

        val more = visible.second.mapTo(HashSet()) { it.entity }
        val tables = entities.map { entity ->
            val type = sphere.nodes.getValue(entity)
            // Without a read there are no aliases, so every total is null and no badge is drawn.
            val total = read?.aliases?.get(entity)?.let { data[it].totalRows() }
            ViewNode(
                key = "table:$entity",
                kind = NodeKind.TABLE,
                entity = entity,
                text = type.plural,
                caption = "",
                color = type.color,
                size = tableSize(total),
                expandable = true,
                badge = total?.let { localeText(it.toString(), LocaleKind.COUNT) },
                group = if (entity in more) "more" else "tables",
                count = total,
            )
        }

        val rootType = sphere.nodes[sphere.root]
        // The root row is read only when the read asked for it.
        val root = if (read?.root == true) data["root"] as? JsonObject else null

        patch(layer.id) {
            val title = if (root != null && rootType != null)
                it.hub.copy(
                    text = nodeText(rootType, root, held),
                    caption = nodeCaption(rootType, root, held),
                    status = nodeStatus(rootType, root),
                    pid = root.idString(),
                )
            else it.hub
            // The total here is the number of table nodes, not of rows.
            it.copy(hub = title, loading = false, items = tables, total = tables.size)
        }
    }

    /** The first page of one table's rows. */
    private suspend fun loadTable(layer: LayerState, current: () -> Boolean) {
        val type = sphere.nodes.getValue(layer.entity)
        val doc = rowsDocument(type, held)
        val contract = type.paged
        // The throw reaches the catch in load and shows up as this level's error.
        if (doc == null || contract == null) {
            throw IllegalStateException("${type.plural} cannot be searched.")
        }
        val vars = buildJsonObject {
            put(contract.argName, searchRequest(type, layer.query, tenantCode, layer.linked))
        }
        val data = graphql.execute(doc, vars)
        if (!current()) return

        val page = data[contract.field]
        val total = page.totalRows() ?: 0
        patch(layer.id) {
            it.copy(
                hub = it.hub.copy(badge = localeText(total.toString(), LocaleKind.COUNT)),
                loading = false,
                items = page.rows().map { row ->
                    rowNode(
                        sphere, type, layer.entity, row, held,
                        key = "${layer.entity}:${row.idString()}",
                        inverse = layer.linked?.inverse,
                    )
                },
                total = total,
            )
        }
    }

    /** One row and everything it reaches, in one request. */
    private suspend fun loadRow(layer: LayerState, current: () -> Boolean) {
        val type = sphere.nodes.getValue(layer.entity)
        val links = readableLinks(sphere, type, held)
        val items = ArrayList<ViewNode>()
        val id = layer.pid
        if (links.isNotEmpty() && id != null) {
            val read = linksRead(sphere, type, links, held, id, tenantCode, INLINE_ROWS)
            // A partial answer: the data that came back, and the errors, if any.
            val (data, reach) = graphql.executePartial(read.document, read.variables)
            if (!current()) return

            // A missing row fails the whole level, with the server's own error text when it sent
            // one.
            val row = data[type.singleField] as? JsonObject
                ?: throw IllegalStateException(
                    reach
                        ?: "This ${type.label.lowercase()} is gone, or is not yours to read.",
                )

            for (link in links) {
                val target = sphere.nodes.getValue(link.target)
                if (!link.many) {
                    (row[link.field] as? JsonObject)?.let {
                        items += rowNode(
                            sphere, target, link.target, it,
                            held, key = "${link.field}:${it.idString()}", link = link,
                        )
                    }
                    continue
                }
                val page = read.aliases[link.field]?.let { data[it] }
                val kept = page.rows()
                // With no total reported, the rows that came back are taken as the whole
                // collection.
                val total = page.totalRows() ?: kept.size
                // More rows exist than came back, for example a total of 120 with 30 kept, so a
                // single collection node stands for all 120.
                if (total > kept.size) {
                    // Too many to draw: one node stands for the whole collection.
                    items += collectionNode(link, target, total, layer.pid, layer.hub.text)
                    continue
                }
                for (it in kept) {
                    items += rowNode(
                        sphere, target, link.target, it,
                        held, key = "${link.field}:${it.idString()}", link = link,
                    )
                }
            }
        }
        // Also reached with no request made, when there are no readable links or no pid. The level
        // then gets no items and a badge of 0.
        if (!current()) return
        // A node with a link adds its count, or 0 when it has none; any other node adds 1. Linked
        // counts of 40 and null plus one unlinked node give 41.
        val reached = items.sumOf { if (it.linked != null) it.count ?: 0 else 1 }

        patch(layer.id) {
            it.copy(
                hub = it.hub.copy(badge = localeText(reached.toString(), LocaleKind.COUNT)),
                loading = false,
                items = items,
                total = items.size,
            )
        }
    }

    /**
     * A blank or missing message falls back to a generic one.
     */
    private fun describe(e: Throwable): String =
        e.message?.trim()?.takeIf { it.isNotEmpty() } ?: "The server could not answer."

    // ---- picking, expanding, going back ----

    /** The drawn node behind a reference, once the level it came from still stands. */
    fun nodeOf(ref: NodeRef?): Pair<LayerState, ViewNode>? {
        ref ?: return null
        val layer = trail.find { it.id == ref.layerId } ?: return null
        val node = if (ref.key == "#hub") layer.hub else layer.items.find { it.key == ref.key }
        return node?.let { layer to it }
    }

    /** Shows [node] in the panel, and for a row asks the server for its detail columns. */
    private fun showDetails(ref: NodeRef, node: ViewNode) {
        selected = ref
        val type = sphere.nodes[node.entity]
        if (type != null && (node.kind == NodeKind.ROW ||
                (node.kind == NodeKind.TENANT && node.pid != null))
        ) {
            details = DetailsState(ref, node, loading = true, rows = emptyList(), error = null)
            scope.launch {
                val answer = runCatching {
                    val doc = detailsDocument(type, held)
                    val data = graphql.execute(doc, buildJsonObject { put(type.idArg, node.pid) })
                    data[type.singleField] as? JsonObject
                }
                // Details are stale once another node is picked or the panel is closed.
                val current = { details?.ref == ref }
                answer.onSuccess { row ->
                    if (current()) {
                        val lines = if (row == null) emptyList() else
                            readable(type.details, held)
                                .map { it.label to columnText(it, row) }
                                .filter { it.second != "" }
                        details = details?.copy(
                            loading = false,
                            rows = lines,
                            error = if (row == null) "This row is gone, or is not yours to read." else null,
                        )
                    }
                }.onFailure { e ->
                    if (current()) details = details?.copy(loading = false, error = describe(e))
                }
            }
            return
        }
        // Anything else shows only what the node carries.
        details = DetailsState(ref, node, loading = false, rows = emptyList(), error = null)
    }

    fun select(ref: NodeRef?) {
        val node = nodeOf(ref)
        if (ref != null && node != null) {
            showDetails(ref, node.second)
        } else {
            // A null reference, or one whose level or node is gone, clears the selection.
            selected = null
            details = null
        }
    }

    /** Opens the level under [ref], or goes back to one already open. */
    fun expand(ref: NodeRef) {
        val (layer, node) = nodeOf(ref) ?: return
        val at = trail.indexOfFirst { it.id == layer.id }

        if (ref.key == "#hub" || !node.expandable) {
            // The center trims the trail back to its level; a leaf is only selected.
            if (ref.key == "#hub") moveTrail(trail.take(at + 1))
            else select(ref)
            return
        }

        // The layer it already drilled into answers the click.
        val next = trail.getOrNull(at + 1)
        // Clicking the node the next level came from reuses that level and drops any deeper ones.
        // Its id and fetch key are unchanged, so nothing is fetched again.
        if (next != null && next.parent == ref) {
            moveTrail(trail.take(at + 2))
            select(NodeRef(next.id, "#hub"))
            return
        }

        val drilled = LayerState(
            id = layerId(),
            kind = if (node.kind == NodeKind.TABLE) NodeKind.TABLE else NodeKind.ROW,
            entity = node.entity,
            hub = node.copy(
                key = "#hub",
                // A table keeps its count until its rows arrive.
                badge = node.takeIf { it.kind == NodeKind.TABLE }?.badge,
            ),
            pid = node.pid,
            linked = node.linked,
            parent = ref,
        )
        // Levels past this one are dropped, and sync forgets their requests.
        moveTrail(trail.take(at + 1) + drilled)

        // Drilling into a row selects its center and fetches its details; drilling into a table
        // clears the panel.
        if (node.kind == NodeKind.ROW) showDetails(NodeRef(drilled.id, "#hub"), drilled.hub)
        else {
            selected = null
            details = null
        }
    }

    /**
     * Keeps levels 0 through index; index 0 returns to the tenant level.
     */
    fun walkBack(index: Int) {
        moveTrail(trail.take(index + 1))
        selected = null
        details = null
    }

    /**
     * One step back: the panel first, then the most recent level. Answers false
     * only when there is nothing left to go back from.
     */
    fun stepBack(): Boolean {
        when {
            // The open panel is closed before any level is dropped.
            details != null -> select(null)
            trail.size > 1 -> walkBack(trail.size - 2)
            else -> return false
        }
        return true
    }

    /**
     * Steps the selection to the neighbour in the shown ring of the focused level,
     * wrapping, and selects it.
     */
    fun move(step: Int): NodeRef? {
        val ring = shownNodes(focus).nodes
        if (ring.isEmpty()) return null
        // Is -1 when nothing is selected, the selection lies in another level, or its key is no
        // longer in the ring.
        val at = if (selected?.layerId == focus.id) ring.indexOfFirst { it.key == selected?.key } else -1
        // Wraps both ways. With 5 nodes, index 4 plus step 1 gives 0; index 0 minus 1 gives ((-1 %
        // 5) + 5) % 5 = 4.
        // With nothing selected, a backward step starts from the first node so it lands on the last.
        val from = if (at < 0 && step < 0) 0 else at
        val next = ring[((from + step) % ring.size + ring.size) % ring.size]
        val ref = NodeRef(focus.id, next.key)
        select(ref)
        return ref
    }
}

/** The last walk, by the key it was made under, so coming back finds it as it was. */
internal var remembered: Pair<String, List<LayerState>>? = null

private var counter = 0

/**
 * The counter only grows, so ids never repeat; the first is layer-1.
 */
internal fun layerId() = "layer-${++counter}"  // stable unique id (not a shuffling index)
