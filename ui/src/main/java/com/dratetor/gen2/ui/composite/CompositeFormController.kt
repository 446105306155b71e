package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.composite.lines.LineFill
import com.dratetor.gen2.ui.composite.lines.LineRow
import com.dratetor.gen2.ui.composite.lines.LinesState
import com.dratetor.gen2.ui.composite.lines.blankLine
import com.dratetor.gen2.ui.composite.lines.cellPath
import com.dratetor.gen2.ui.composite.lines.fillVariables
import com.dratetor.gen2.ui.composite.lines.filled
import com.dratetor.gen2.ui.composite.lines.lineProblems
import com.dratetor.gen2.ui.composite.lines.runsOnLine
import com.dratetor.gen2.ui.composite.lines.toLine
import com.dratetor.gen2.ui.composite.lines.withTotals
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.format.nowMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Drives one composite form: holds the tree of linked records, reads each part as its link
 * changes, and writes the whole tree in one upsert.
 *
 * The shell renders from [uiState].
 *
 * @param id the record to open, or null for a new one.
 * @param from the record a new one is seeded from, or null.
 */
class CompositeFormController(
    val spec: CompositeSpec,
    val root: NodeSpec,
    val id: String?,
    internal val graphql: GraphQLClient,
    private val scope: CoroutineScope,
    internal val tenantCode: String?,
    private val timeZone: String?,
    user: CurrentUser,
    justSaved: Boolean = false,
    val from: CompositeSource? = null,
) {
    /**
     * An empty id counts as a new record, the same as null.
     */
    val editing: Boolean = !id.isNullOrEmpty()

    private val _state = MutableStateFlow(
        CompositeUiState(
            tree = if (editing) FormTree()
            else createValues(root, user, timeZone, nowMillis()),
            rootId = id ?: "",
            opening = editing,
            saved = justSaved,
        )
    )
    val uiState: StateFlow<CompositeUiState> = _state.asStateFlow()
    internal val state: MutableStateFlow<CompositeUiState> get() = _state

    /** Anything edited that is not yet saved. */
    var edited: Boolean = false
        private set

    /** Called after a save with what the server returned. */
    var onSaved: (JsonObject?) -> Unit = {}

    val sections: Map<String, NodeSpec> = flatten(root).associateBy { it.path }

    /** The tenant relation written on every save, when a tenant code is known. */
    private val tenant: TenantRef? =
        if (spec.tenantRelation != null && !tenantCode.isNullOrEmpty())
            TenantRef(spec.tenantRelation, spec.tenantField, tenantCode)
        else null

    /** The form needs a tenant but none was given; saving is refused. */
    val needsTenant: Boolean = spec.tenantRelation != null && tenantCode.isNullOrEmpty()

    /** The key each section and link set was last read for. */
    private val asked = mutableMapOf<String, String>()
    private val askedSets = mutableMapOf<String, String>()

    /** The seed that copies from [from] into a new record. */
    private val seed: CompositeSeed? =
        if (!editing && from != null) spec.seeds.firstOrNull { it.source == from.composite } else null

    /** The owner each grid's lines were last read for. */
    private val askedLines = mutableMapOf<String, String>()

    /** Every grid section, paired with the section that holds it. */
    val grids: List<Pair<NodeSpec, NodeSpec>> = sections.values.flatMap { parent ->
        parent.children.filter { it.presentation == Presentation.LINES && it.lines != null }
            .map { parent to it }
    }
    private val gridParents = grids.associate { it.second.path to it.first }
    private var lineKeys = 0

    /** The latest attempt per line fill slot (path, key and fill); older replies are dropped. */
    private val fillAttempts = mutableMapOf<String, Int>()
    /** The pending run per slot, cancelled when a newer one starts. */
    private val fillJobs = mutableMapOf<String, Job>()

    /** Extra checks run on validate, by path. */
    val componentChecks = mutableMapOf<String, () -> String?>()

    /** The latest read per grid; replies to older reads are dropped. */
    private val linesReads = mutableMapOf<String, Int>()

    private var pendingCancel: (() -> Unit)? = null

    init {
        if (editing) scope.launch { readRoot() }
        val sd = seed
        if (sd != null && from != null) {
            // opening stays true until the seed read ends, whether it succeeds or fails.
            // reloadIfClean will not run meanwhile.
            _state.update { it.copy(opening = true) }
            scope.launch { readSeed(sd, from) }
        }
    }

    /** Starts the reads whose keys changed since they were last asked. */
    private fun sync() {
        val s = _state.value
        for (node in sections.values) {
            if (node.read == null) continue
            val key = readKey(node, s)
            // The tag joins the read key with the section's own link, so a section is read again
            // when either changes, even if its key comes from an anchor elsewhere.
            val tag = key + "|" + s.tree.linkedId(node.path)
            if (asked[node.path] == tag) continue
            asked[node.path] = tag
            readSection(node)
        }
        for (parent in sections.values) {
            for (child in parent.children.filter { it.presentation == Presentation.LINKS }) {
                val owner = setOwner(parent, s)
                val done = askedSets[child.path]
                if (done == owner) continue
                val fresh = done == null
                askedSets[child.path] = owner
                // The first time a link set is seen with no owner, there is nothing to clear or
                // read. A later change to no owner still goes through readSet, which empties the
                // set.
                if (fresh && owner.isEmpty()) continue
                readSet(parent, child, owner)
            }
        }
        for ((parent, grid) in grids) {
            val owner = gridOwner(parent, s)
            if (askedLines[grid.path] == owner) continue
            askedLines[grid.path] = owner
            if (owner.isNotEmpty()) readLines(grid, owner)
            else if (!s.tree.lines[grid.path]?.owner.isNullOrEmpty())
                // Lines are dropped only if they were read for some owner. Lines typed into a grid
                // that never had an owner (owner "") are kept.
                _state.update { it.copy(tree = it.tree.copy(lines = it.tree.lines - grid.path)) }
        }
    }

    /** Fills a new record from the one it is made from: the source row, then each set of lines the seed copies. */
    private suspend fun readSeed(sd: CompositeSeed, from: CompositeSource) {
        val source: JsonObject
        try {
            val got = graphql.execute(sd.document, buildJsonObject { put("pid", from.id) })
            // A missing or non-object field throws here and is handled by the catch below, like a
            // server error.
            source = got[sd.field] as? JsonObject ?: throw ServerException(
                "The ${sd.sourceLabel} this ${spec.label} is made from could not be read.", 0
            )
        } catch (e: ServerException) {
            _state.update { it.copy(opening = false, message = e.message) }
            return
        }
        val lines = mutableMapOf<String, List<JsonObject>>()
        for (it in sd.lines) {
            try {
                val got = graphql.execute(it.document, buildJsonObject { put("pid", from.id) })
                val container = got[it.field] as? JsonObject
                // A missing container or array seeds no lines from that source.
                lines[it.from] = (container?.get(it.from) as? JsonArray)
                    ?.map { line -> line.jsonObject } ?: emptyList()
            } catch (e: ServerException) {
                _state.update { st -> st.copy(opening = false, message = e.message) }
                // One failed lines read abandons the whole seed. The tree stays as created.
                return
            }
        }
        val tree = seededTree(_state.value.tree, root, sd, source, lines) { nextLineKey() }
        _state.update { it.copy(tree = tree, opening = false) }
        sync()
    }

    /** Re-reads the open record when nothing is edited or in flight. */
    fun reloadIfClean() {
        val st = _state.value
        // Runs only for an open record with no edits, no write or seed in progress, and a known
        // id.
        if (!editing || edited || st.busy || st.opening || st.rootId.isEmpty()) return
        // Forget what has been read, so every part is read again once the root row returns.
        asked.clear()
        askedSets.clear()
        askedLines.clear()
        // Clearing rootPopulated makes the next rootRead refill the tree. Until then setOwner
        // treats the root as having no owner.
        _state.update { it.copy(rootPopulated = "", reloadToken = it.reloadToken + 1) }
        scope.launch {
            val root = try {
                graphql.execute(spec.documents.get, buildJsonObject { put("pid", st.rootId) })
                    .get(spec.documents.getField) as? JsonObject
            } catch (_: ServerException) { return@launch }
            // edited is checked again after the read because an edit may have started while it was
            // in flight.
            if (root != null && !edited) rootRead(root)
        }
    }

    private suspend fun readRoot() {
        val got = try {
            graphql.execute(spec.documents.get, buildJsonObject { put("pid", id ?: "") })
                .get(spec.documents.getField) as? JsonObject
        } catch (e: ServerException) {
            _state.update { it.copy(opening = false, openFailed = e.message) }
            return
        }
        if (got == null) {
            _state.update { it.copy(opening = false, openFailed = "This ${spec.label} could not be found.") }
            return
        }
        rootRead(got)
    }

    /** Applies the root row; the tree is filled only when the row differs from the one it was filled from. */
    private fun rootRead(got: JsonObject) {
        val pid = got.pid() ?: ""
        _state.update { s ->
            val firstFill = s.rootPopulated != pid
            s.copy(
                tree = if (firstFill) rootPopulated(s.tree, root, got) else s.tree,
                rows = s.rows + ("" to got),
                loaded = got,
                rootId = pid,
                rootPopulated = pid,
                populated = if (firstFill) emptyMap() else s.populated,
                opening = false,
            )
        }
        sync()
    }

    /** The key a section's read is asked with; "" when there is nothing to read. */
    fun readKey(node: NodeSpec, now: CompositeUiState = _state.value): String {
        val nr = node.read ?: return ""
        val anchor = nr.anchor ?: return now.tree.linkedId(node.path)
        // An anchored section with nothing linked of its own has nothing to read.
        if (now.tree.linkedId(node.path).isEmpty()) return ""
        // An empty anchor means the root: the key is rootId. Otherwise the key is the id linked at
        // the anchor's path.
        return if (anchor.isEmpty()) now.rootId else now.tree.linkedId(anchor)
    }

    fun readSection(node: NodeSpec) {
        val nr = node.read ?: return
        val key = readKey(node, _state.value)
        val token = _state.value.tree.linkedId(node.path)
        // The reading flag is set only after this check, so a skipped read never leaves a section
        // marked as reading.
        if (key.isEmpty()) return
        _state.update { it.copy(reading = it.reading + node.path) }
        scope.launch {
            val got = try {
                readRow(nr, key)
            } catch (e: ServerException) {
                // Forget the asked key so the next sync reads the section again.
                if (asked[node.path] == "$key|$token") asked.remove(node.path)
                _state.update { s ->
                    val current = s.tree.linkedId(node.path) == token && readKey(node, s) == key
                    s.copy(reading = s.reading - node.path, message = if (current) e.message else s.message)
                }
                return@launch
            }
            _state.update { s ->
                if (s.tree.linkedId(node.path) != token || readKey(node, s) != key) return@update s.copy(reading = s.reading - node.path)
                if (got == null) return@update s.copy(reading = s.reading - node.path)
                val pid = got.pid() ?: ""
                // As with the root, the tree is filled from the row only when its pid differs from
                // the one this section was last filled from.
                val firstFill = s.populated[node.path] != pid
                s.copy(
                    tree = if (firstFill) populated(s.tree, node, got) else s.tree,
                    rows = s.rows + (node.path to got),
                    populated = if (firstFill) s.populated + (node.path to pid) else s.populated,
                    reading = s.reading - node.path,
                )
            }
            sync()
        }
    }

    private suspend fun readRow(nr: NodeRead, key: String): JsonObject? {
        val got = graphql.execute(nr.document, buildJsonObject { put(nr.arg, key) })
        var cur: JsonElement? = got[nr.field]
        // Walks nr.path below the field. Any step that is not an object ends in null.
        for (seg in nr.path) cur = (cur as? JsonObject)?.get(seg)
        return cur as? JsonObject
    }

    /** The record a section's link sets belong to, or "" while there is none. The root counts
     *  only once its row has been read for the current id. */
    fun setOwner(parent: NodeSpec, now: CompositeUiState = _state.value): String =
        if (parent.path.isEmpty()) if (now.rootPopulated.isNotEmpty() && now.rootPopulated == now.rootId) now.rootId else ""
        else now.populated[parent.path] ?: ""

    fun readSet(parent: NodeSpec, node: NodeSpec, rowId: String) {
        val links = node.links ?: return
        // The old set and its problem are cleared before reading, so rows of a previous owner are
        // never shown under the new one.
        _state.update { it.copy(tree = it.tree.copy(sets = it.tree.sets - node.path), setProblems = it.setProblems - node.path) }
        if (rowId.isEmpty()) return
        scope.launch { readSetRows(links, rowId, node, parent) }
    }

    /** The record a grid's lines are read for: the root's id at the top, else the parent's
     *  linked row. */
    fun gridOwner(parent: NodeSpec, now: CompositeUiState = _state.value): String =
        if (parent.path.isEmpty()) now.rootId else now.tree.linkedId(parent.path)

    /** Reads a grid's lines for [owner]. */
    fun readLines(grid: NodeSpec, owner: String) {
        val ls = grid.lines ?: return
        val parent = gridParents[grid.path] ?: return
        // Only the reply to the latest read of a grid is kept.
        val tag = (linesReads[grid.path] ?: 0) + 1
        linesReads[grid.path] = tag
        scope.launch {
            try {
                val got = graphql.execute(ls.rowsDocument, buildJsonObject { put("pid", owner) })
                val rows = (got[ls.rowsField] as? JsonObject)?.get(grid.relationship ?: "") as? JsonArray
                val found = rows?.map { it.jsonObject }
                    ?: throw ServerException("${grid.label} could not be read.", 0)
                _state.update { s ->
                    if (linesReads[grid.path] != tag || gridOwner(parent, s) != owner) return@update s
                    // Every line gets a fresh key from the shared counter, so keys never repeat
                    // within one controller.
                    val lines = LinesState(owner = owner, rows = found.map { toLine(grid, it, lineKeys++) })
                    s.copy(tree = s.tree.copy(lines = s.tree.lines + (grid.path to lines)),
                        linesProblems = s.linesProblems - grid.path,
                        problems = s.problems.filterKeys { !it.startsWith("${grid.path}.") })
                }
            } catch (e: ServerException) {
                _state.update { s ->
                    if (linesReads[grid.path] != tag) return@update s
                    s.copy(linesProblems = s.linesProblems + (grid.path to (e.message ?: "")))
                }
            }
        }
    }

    // --- Editing ---

    /** Applies an edit, clears the problem at [path], and starts whatever reads the edit calls for. */
    private fun changed(path: String?, mutate: (CompositeUiState) -> CompositeUiState) {
        edited = true
        _state.update { s ->
            val next = mutate(s)
            // A null path leaves every problem in place.
            val cleared = if (path == null) next.problems else next.problems - path
            // The summary line stays only while some problem remains.
            next.copy(problems = cleared,
                message = if (cleared.isEmpty()) null else next.message,
                saved = false)
        }
        sync()
    }

    /**
     * Sets a field, and offers to update the grid lines that fill from it when its value changed.
     */
    fun onValue(node: NodeSpec, field: CompositeFieldSpec, value: String, label: String? = null, panel: NodeSpec? = null) {
        // The old value is taken before the edit, so the check below can tell whether the value
        // really changed.
        val before = _state.value.tree.value(field.path)
        changed(field.path) { s ->
            var tree = s.tree.copy(
                values = s.tree.values + (field.path to value),
                labels = if (label == null) s.tree.labels - field.path else s.tree.labels + (field.path to label),
            )
            // Editing a field may open its section for editing or creating.
            tree = flip(tree, node, panel)
            s.copy(tree = tree)
        }
        // Clearing a field or re-entering the same value asks nothing.
        if (value.isNotEmpty() && value != before) askHeaderFills(field.path)
    }

    /**
     * Asks once, for every grid line a header fill of [path] would change, whether to update
     * them, with the largest number of lines any one fill touches.
     */
    private fun askHeaderFills(path: String) {
        val st = _state.value
        val asked = mutableListOf<Pair<String, Int>>()
        var lines = 0
        var confirm: String? = null
        for ((_, grid) in grids) {
            val rows = st.tree.lines[grid.path]?.rows ?: emptyList()
            grid.lines?.fills?.forEachIndexed { n, fill ->
                if (path !in fill.onHeader) return@forEachIndexed
                // Example: if fill A would change 3 lines and fill B 5, the question shows 5.
                val touched = rows.count { runsOnLine(fill, it, st.tree) }
                if (touched == 0) return@forEachIndexed
                asked += grid.path to n
                lines = maxOf(lines, touched)
                // The first fill that has its own question supplies it.
                if (confirm == null) confirm = fill.confirm
            }
        }
        if (asked.isEmpty()) return
        _state.update { it.copy(confirmingFill = HeaderFillQuestion(confirm ?: "Update every line?", lines, asked)) }
    }

    fun confirmHeaderFill() {
        val asked = _state.value.confirmingFill ?: return
        _state.update { it.copy(confirmingFill = null) }
        for ((path, n) in asked.fills) {
            val grid = grids.firstOrNull { it.second.path == path }?.second ?: continue
            val fill = grid.lines?.fills?.getOrNull(n) ?: continue
            val st = _state.value
            val rows = st.tree.lines[path]?.rows?.filter { runsOnLine(fill, it, st.tree) } ?: emptyList()
            for (row in rows) {
                // A slot is path, line key and fill index, such as "items#4#0". It matches the
                // slots used by scheduleFills, so either kind of run supersedes the other.
                val slot = "$path#${row.key}#$n"
                val attempt = (fillAttempts[slot] ?: 0) + 1
                fillAttempts[slot] = attempt
                // A run still waiting or in flight for this slot is cancelled before the new one
                // starts.
                fillJobs[slot]?.cancel()
                // Confirmed header fills run at once, with keep = true.
                fillJobs[slot] = scope.launch { runFill(grid, fill, row.key, slot, attempt, keep = true) }
            }
        }
    }

    fun leaveHeaderFill() {
        _state.update { it.copy(confirmingFill = null) }
    }

    private fun flip(tree: FormTree, node: NodeSpec, panel: NodeSpec?): FormTree {
        if (node.presentation != Presentation.EXPANDED) {
            // A panel that starts a row switches to creating it.
            if (panel == null || !startsRow(panel, tree.linkedId(panel.path))) return tree
            // The mode check uses an empty id, so the panel is set to CREATE only when it is not
            // already creating.
            return if (effectiveMode(panel, tree.modes, "") == NodeMode.CREATE) tree
                else tree.withMode(panel.path, NodeMode.CREATE)
        }
        val id = tree.linkedId(node.path)
        val mode = effectiveMode(node, tree.modes, id)
        // A section already editing or creating stays as it is.
        if (mode == NodeMode.EDIT || mode == NodeMode.CREATE) return tree
        return when {
            // Linked: edit the chosen row.
            id.isNotEmpty() -> tree.withMode(node.path, NodeMode.EDIT)
            // Not linked, but this section starts a row: create it.
            startsRow(node, id) -> tree.withMode(node.path, NodeMode.CREATE)
            else -> tree
        }
    }

    /** Links [row] to the section, or clears the link when it is null or has no pid. */
    fun pick(node: NodeSpec, row: JsonObject?) {
        changed(node.path) { s ->
            val pid = row?.pid()?.takeIf { it.isNotEmpty() }
            // The pid is written back as a plain string primitive. A row with no usable pid
            // becomes an empty link.
            val identity = if (row != null && pid != null) JsonObject(row + ("pid" to JsonPrimitive(pid)))
                else JsonObject(emptyMap())
            s.copy(
                tree = s.tree.relinked(node.path, identity).withMode(node.path, NodeMode.PICK),
                populated = s.populated - node.path,
            )
        }
    }

    fun choose(node: NodeSpec, mode: NodeMode) {
        if (mode != NodeMode.CREATE) {
            // Switching to a mode other than create only changes the mode. It does not mark the
            // form edited or clear problems.
            _state.update { it.copy(tree = it.tree.withMode(node.path, mode)) }
            sync()
            return
        }
        // Creating starts from an empty link and blank fields; checkboxes start unchecked.
        changed(node.path) { s ->
            val tree = s.tree.relinked(node.path, JsonObject(emptyMap())).withMode(node.path, NodeMode.CREATE)
            // Checkboxes start as "false". Every other field starts as "".
            val blanks = node.fields.associate { it.path to if (it.control == Control.CHECKBOX) "false" else "" }
            // As in pick, the section is forgotten as populated, so a later read fills it afresh.
            s.copy(tree = tree.copy(values = tree.values + blanks), populated = s.populated - node.path)
        }
    }

    fun onCell(grid: NodeSpec, key: Int, column: CompositeFieldSpec, value: String,
               label: String? = null, picked: JsonObject? = null) {
        val line = _state.value.tree.lines[grid.path]?.rows?.firstOrNull { it.key == key } ?: return
        editLines(grid, cleared = cellPath(grid, line, column)) { rows ->
            rows.map { line ->
                if (line.key != key) return@map line
                line.copy(
                    values = line.values + (column.name to value),
                    labels = if (label == null) line.labels - column.name
                             else line.labels + (column.name to label),
                    rows = if (picked == null) line.rows - column.name
                           else line.rows + (column.name to picked),
                )
            }
        }
        scheduleFills(grid, key, column.name)
    }

    private fun scheduleFills(grid: NodeSpec, key: Int, column: String) {
        val ls = grid.lines ?: return
        for ((n, fill) in (ls.fills ?: return).withIndex()) {
            if (column !in fill.on) continue
            val slot = "${grid.path}#$key#$n"
            val attempt = (fillAttempts[slot] ?: 0) + 1
            fillAttempts[slot] = attempt
            fillJobs[slot]?.cancel()
            fillJobs[slot] = scope.launch {
                // Each edit of a trigger column cancels the waiting run and starts a new one. Only
                // a pause of 300 ms lets the request go out.
                delay(300)
                runFill(grid, fill, key, slot, attempt)
            }
        }
    }

    private suspend fun runFill(grid: NodeSpec, fill: LineFill, key: Int, slot: String,
                                attempt: Int, keep: Boolean = false) {
        val ls = grid.lines ?: return
        val line = _state.value.tree.lines[grid.path]?.rows?.firstOrNull { it.key == key } ?: return
        val vars = fillVariables(fill, line, _state.value.tree) ?: return
        val answer: JsonObject?
        try {
            answer = graphql.execute(fill.document, vars)[fill.field] as? JsonObject
        } catch (e: ServerException) {
            _state.update { it.copy(fillProblems = it.fillProblems + (grid.path to (e.message ?: ""))) }
            return
        }
        // A newer run for the same slot has taken over.
        if (fillAttempts[slot] != attempt) return
        _state.update {
            val current = it.tree.lines[grid.path] ?: return@update it
            // The line was removed or struck out meanwhile.
            if (current.rows.none { row -> row.key == key && !row.removed }) return@update it
            val next = current.copy(
                rows = current.rows.map { row -> if (row.key == key) filled(row, fill, answer, keep) else row },
                touched = current.touched || keep,
            )
            it.copy(
                tree = withTotals(it.tree.copy(lines = it.tree.lines + (grid.path to next)), ls, next),
                fillProblems = it.fillProblems - grid.path,
            )
        }
    }

    fun dismissFillProblem(grid: NodeSpec) {
        _state.update { it.copy(fillProblems = it.fillProblems - grid.path) }
    }

    private fun changedLines(grid: NodeSpec, interior: String?, change: (List<LineRow>) -> List<LineRow>) {
        changed(interior) { s ->
            val ls = grid.lines ?: return@changed s
            val parent = gridParents[grid.path] ?: return@changed s
            // A grid with no lines state yet starts one owned by its current grid owner.
            val current = s.tree.lines[grid.path] ?: LinesState(owner = gridOwner(parent, s))
            val rows = change(current.rows)
            // Any change made through here marks the lines as touched.
            val next = current.copy(rows = rows, touched = true)
            s.copy(tree = withTotals(s.tree.copy(lines = s.tree.lines + (grid.path to next)), ls, next))
        }
    }

    /** Changes a grid's rows; [cleared] is the path whose problem the change clears. */
    fun editLines(grid: NodeSpec, cleared: String? = null, change: (List<LineRow>) -> List<LineRow>) =
        changedLines(grid, cleared, change)

    /**
     * Shares the counter used for read and blank lines, so seeded lines get keys that no other
     * line has.
     */
    fun nextLineKey(): Int = lineKeys++

    fun addLine(grid: NodeSpec) = changedLines(grid, null) { rows ->
        rows + blankLine(grid, lineKeys++, timeZone, nowMillis())
    }

    fun strike(grid: NodeSpec, key: Int) = changedLines(grid, null) { rows ->
        rows.map { if (it.key == key) it.copy(removed = !it.removed) else it }
    }

    // --- Sets (links) ---

    fun onSet(node: NodeSpec, rows: List<JsonObject>) {
        changed(node.path) { it.copy(tree = it.tree.copy(sets = it.tree.sets + (node.path to rows))) }
    }

    fun dismissSaved() {
        _state.update { it.copy(saved = false) }
    }

    fun cancel(proceed: () -> Unit) {
        if (edited) {
            pendingCancel = proceed
            _state.update { it.copy(confirmingDiscard = true) }
        } else {
            proceed()
        }
    }

    fun confirmDiscard() {
        // edited is cleared before proceed runs, so whatever proceed does sees the form as clean.
        edited = false
        _state.update { it.copy(confirmingDiscard = false) }
        pendingCancel?.invoke()
        pendingCancel = null
    }

    fun keepEditing() {
        // Closes either confirmation and keeps all edits.
        _state.update { it.copy(confirmingDiscard = false, confirmingSave = false) }
    }

    fun forgetEdits() {
        edited = false
    }

    /** The read-only rule that locks the loaded record, or null when it is open. */
    fun lockedRule(now: CompositeUiState = _state.value): ReadOnlyRule? =
        lockedBy(spec.readOnlyWhen, now.loaded)

    /**
     * Validates and writes the whole tree. An edit of an existing record asks for confirmation
     * first.
     */
    fun save() {
        // A locked form, or one that needs a tenant, returns here without setting any message.
        if (lockedRule() != null || needsTenant) return
        if (!validate()) return
        // Only an edited existing record asks first. New records, and existing ones with no edits,
        // are written at once.
        if (editing && edited) _state.update { it.copy(confirmingSave = true) } else write()
    }

    fun confirmSave() {
        _state.update { it.copy(confirmingSave = false) }
        write()
    }

    private fun validate(): Boolean {
        val st = _state.value
        val found = mutableMapOf<String, String>()
        for (node in sections.values) {
            val active = isActive(node, st.tree)
            for (field in node.fields) {
                val raw = st.tree.value(field.path)
                (problemWith(field, raw, active) ?: pickerProblem(field, raw, active))?.let { found[field.path] = it }
            }
        }
        for ((_, grid) in grids) {
            val lines = st.tree.lines[grid.path] ?: continue
            found.putAll(lineProblems(grid, lines))
        }
        // Checks registered by components outside the field list.
        for ((path, check) in componentChecks) check()?.let { found[path] = it }
        val message = when {
            found.isEmpty() -> null
            found.size == 1 -> "One field needs attention. Look for it marked in red below."
            else -> "${found.size} fields need attention. Look for them marked in red below."
        }
        // The problems map is replaced as a whole. Problems found by an earlier check but not this
        // one are gone.
        _state.update { it.copy(problems = found, message = message, saved = false) }
        return found.isEmpty()
    }

    /**
     * Runs [then] with the record's pid, saving first when there is something to save.
     */
    fun saveFirst(then: (String) -> Unit) {
        val st = _state.value
        // With nothing to save, or a locked record, then gets the current id straight away.
        if (lockedRule() != null || (editing && st.rootId.isNotEmpty() && !edited)) {
            then(st.rootId)
        } else if (!needsTenant && validate()) {
            write(then)
        }
    }

    /** Whether [saveFirst] would skip saving. */
    fun nothingToSave(): Boolean =
        lockedRule() != null || (editing && _state.value.rootId.isNotEmpty() && !edited)

    private fun write(then: ((String) -> Unit)? = null) {
        val st = _state.value
        val mode = if (editing) NodeMode.EDIT else NodeMode.CREATE
        // Required links are checked only after field validation has passed, and they report
        // through the message.
        val missing = missingRequired(root, st.tree, st.rows, mode)
        if (missing.isNotEmpty()) {
            _state.update {
                it.copy(
                    message = "${missing.joinToString(" and ")} ${if (missing.size == 1) "is" else "are"} required. Use the magnifying glass to find or create one.",
                    saved = false,
                )
            }
            return
        }
        val built = buildNode(root, st.tree, st.rows, mode, tenant) ?: JsonObject(emptyMap())
        // An edit sends the loaded record's pid and lock token back.
        val input = LinkedHashMap<String, JsonElement>(built)
        val loaded = st.loaded
        if (editing && loaded != null) {
            loaded["pid"]?.let { input["pid"] = it }
            loaded["lck"]?.let { input["lck"] = it }
        }
        // The tenant relation replaces whatever the tree built under that name.
        tenant?.let { t -> input[t.relation] = buildJsonObject { put(t.field, t.value) } }
        _state.update { it.copy(busy = true, message = null, saved = false) }
        scope.launch {
            try {
                val got = graphql.execute(spec.documents.upsert, buildJsonObject { put("input", JsonObject(input)) })
                val returned = got[spec.documents.upsertField] as? JsonObject
                // The sections are re-read before the tree is updated. The root keeps its tree
                // because its pid is unchanged.
                refreshRows()
                val pid = returned?.pid() ?: ""
                _state.update { s ->
                    var tree = s.tree
                    for (child in root.treeChildren) {
                        val answer = returned?.get(child.segment) as? JsonObject ?: continue
                        val chosen = tree.linked[child.path] ?: JsonObject(emptyMap())
                        // A linked row without a pid yet takes what the server returned for it.
                        val kept = if (chosen.pid().isNullOrEmpty()) JsonObject(chosen + answer) else chosen
                        tree = tree.copy(linked = tree.linked + (child.path to kept))
                    }
                    s.copy(
                        tree = tree.copy(modes = emptyMap()),
                        rootId = pid.ifEmpty { s.rootId },
                        busy = false, saved = true, reloadToken = s.reloadToken + 1,
                    )
                }
                // Read the grids' lines again after the save.
                askedLines.clear()
                sync()
                // edited is reset after sync, so a discard check that runs after the save finds
                // nothing unsaved.
                edited = false
                onSaved(returned)
                then?.invoke(pid.ifEmpty { _state.value.rootId })
            } catch (e: ServerException) {
                _state.update { it.copy(busy = false, message = e.message) }
            }
        }
    }

    /** Re-reads every section that holds a row, after a save. */
    private suspend fun refreshRows() {
        val now = _state.value
        sections@ for (node in sections.values) {
            val read = now.rows[node.path]?.pid() ?: ""
            if (read.isEmpty()) continue@sections
            try {
                // The root is read again only if a root row had been read. A new record has none,
                // so it is skipped.
                if (node.path.isEmpty()) {
                    val got = graphql.execute(spec.documents.get, buildJsonObject { put("pid", read) })
                    (got[spec.documents.getField] as? JsonObject)?.let { rootRead(it) }
                    continue@sections
                }
                val nr = node.read ?: continue@sections
                val anchor = nr.anchor
                val key = when {
                    // The key is taken from the rows read so far, not from the tree's links as
                    // readKey does.
                    anchor == null -> read
                    anchor.isEmpty() -> now.rootId
                    else -> now.rows[anchor]?.pid() ?: ""
                }
                if (key.isEmpty()) continue@sections
                val row = readRow(nr, key) ?: continue@sections
                // Only the stored row is replaced. The tree and populated are left as they were.
                _state.update { it.copy(rows = it.rows + (node.path to row)) }
            } catch (_: ServerException) {
                // A failed refresh leaves the old row in place.
            }
        }
    }

    /** Whether any current problem belongs to the section. */
    fun failedIn(node: NodeSpec, now: CompositeUiState): Boolean =
        if (node.path.isEmpty()) node.fields.any { it.path in now.problems }
        else now.problems.keys.any { it.startsWith("${node.path}.") }
}
