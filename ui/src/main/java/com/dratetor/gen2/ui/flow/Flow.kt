package com.dratetor.gen2.ui.flow

import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rowLabel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Named flow colours, each as a dark and a pale shade. */
val FLOW_COLOURS: Map<String, Pair<Long, Long>> = mapOf("teal" to (0xFF0F8A68L to 0xFF4FD1A8L), "purple" to (0xFF6A5FD6L to 0xFFA9A2F2L), "coral" to (0xFFC7502AL to 0xFFF29A7AL), "blue" to (0xFF1F6FC0L to 0xFF7DB6F0L), "amber" to (0xFFA86A0EL to 0xFFF2B455L), "pink" to (0xFFB8416CL to 0xFFF09AB8L))

/**
 * Where a screen lives: on the trunk (`branch` -1), on a branch, or on a spur,
 * or null when the flow doesn't have it.
 */
fun locate(flow: FlowSpec, screen: String): FlowPosition? {
    // The trunk is searched before the branches and spurs, so a screen that appears on several
    // routes resolves to the first match.
    val trunk = flow.stations.indexOfFirst { it.screen == screen }
    if (trunk >= 0) return FlowPosition(branch = -1, index = trunk)
    flow.branches.forEachIndexed { b, branch ->
        val i = branch.indexOfFirst { it.screen == screen }
        if (i >= 0) return FlowPosition(branch = b, index = i)
    }
    flow.spurs.forEachIndexed { s, spur ->
        val i = spur.stations.indexOfFirst { it.screen == screen }
        if (i >= 0) return FlowPosition(branch = -1, index = i, spur = s)
    }
    return null
}

/**
 * Spurs are checked first because a spur position also carries `branch` -1.
 */
private fun stationAt(flow: FlowSpec, at: FlowPosition): FlowStation =
    if (at.spur >= 0) flow.spurs[at.spur].stations[at.index]
    else if (at.branch < 0) flow.stations[at.index] else flow.branches[at.branch][at.index]

private fun leaves(flow: FlowSpec, spur: FlowSpur): Int =
    flow.stations.indexOfFirst { it.screen == spur.from }

/**
 * The stations before a position, in route order from the trunk's start: on a
 * spur, the trunk up to the station it leaves from and then the spur's earlier
 * stations; on a branch, the whole trunk and then the branch's earlier stations.
 */
private fun before(flow: FlowSpec, at: FlowPosition): List<FlowStation> = when {
    // The `+ 1` keeps the leaving station itself, which comes right before the spur's first
    // station.
    at.spur >= 0 -> flow.stations.take(leaves(flow, flow.spurs[at.spur]) + 1) +
        flow.spurs[at.spur].stations.take(at.index)
    at.branch < 0 -> flow.stations.take(at.index)
    else -> flow.stations + flow.branches[at.branch].take(at.index)
}

// ---- settlement ----

/** Pull the link column's parent pid out of a row. */
fun linkedPid(station: FlowStation, row: JsonObject?): String? {
    val column = station.link ?: return null
    val value = row?.get(column) as? JsonObject ?: return null
    // An empty pid counts as no link, so the back walk stops following from here.
    return value.pid()?.takeIf { it.isNotEmpty() }
}

/**
 * Reads every station of [flow] around [screen]: first back through the
 * stations before it, nearest first, following each row's link, then forward
 * along every continuing route at once.  A station for which [offered] is
 * false is hidden, and so is every station after it on that route.
 */
suspend fun walk(
    flow: FlowSpec,
    screen: String,
    row: JsonObject?,
    fromId: String?,
    offered: (String) -> Boolean,
    reader: FlowReader,
): Map<String, StationRead> {
    val reads = LinkedHashMap<String, StationRead>()
    // A screen that is not in the flow gets an empty map.
    val at = locate(flow, screen) ?: return reads
    val here = stationAt(flow, at)
    // This entry goes in first so the back walk can attach its parents to it.
    reads[here.screen] = StationRead(
        rows = if (row == null) emptyList() else listOf(row),
        here = if (row == null) Here.NEW else Here.ROW,
    )

    // Back from the nearest earlier station; each found row becomes the parent of the one after it.
    val path = before(flow, at)
    // A new row has no link of its own, so the back walk starts from `fromId`. A saved row starts
    // from its own link column.
    var pid: String? = if (row == null) fromId else linkedPid(here, row)
    var after = here.screen
    var stopped = false
    for (p in path.indices.reversed()) {
        val station = path[p]
        if (!stopped && offered(station.screen)) {
            // With no pid there is nothing to follow. Since `pid` stays null, every earlier
            // offered station is also marked skipped rather than hidden.
            if (pid != null) {
                val r = reader.row(station, pid)
                if (r == null) {
                    stopped = true
                    reads[station.screen] = StationRead(rows = null, hidden = true)
                } else {
                    reads[station.screen] = StationRead(rows = listOf(r))
                    // The found row becomes the parent of the station just after it. `after` is
                    // always already in `reads`, starting with this screen.
                    reads[after] = reads.getValue(after).copy(parents = listOf(r))
                    after = station.screen
                    pid = linkedPid(station, r)
                }
            } else {
                reads[station.screen] = StationRead(rows = null, skipped = true)
            }
        } else {
            stopped = true
            reads[station.screen] = StationRead(rows = null, hidden = true)
        }
    }

    // Reads a chain of stations in order, each from the rows of the one before it;
    // returns what the last station hands on.
    suspend fun forward(chain: List<FlowStation>, start: Parents): Parents {
        var parents: Parents = start
        chain.forEachIndexed { index, station ->
            val current = parents
            if (current == Parents.Hidden || !offered(station.screen)) {
                parents = Parents.Hidden
                reads[station.screen] = StationRead(rows = null, hidden = true)
                return@forEachIndexed
            }
            // Skipped leaves `parents` as it is, so every later station on this chain is skipped
            // too.
            if (current == Parents.Skipped) {
                reads[station.screen] = StationRead(rows = null, skipped = true)
                return@forEachIndexed
            }
            // A progress station at the chain's end is judged from its parents alone.
            if (station.progress != null && index == chain.lastIndex) {
                // Only `Rows` can reach this point, since `Hidden` and `Skipped` returned above.
                // `parents` is left unchanged.
                reads[station.screen] = StationRead(rows = null, parents = (current as Parents.Rows).rows)
                return@forEachIndexed
            }
            val rows = (current as Parents.Rows).rows
            // With no parent rows the reader is not called. The station reads as empty, and so do
            // the stations after it.
            val found = if (rows.isNotEmpty()) reader.linked(station, rows) else LinkedRows(emptyList(), 0)
            // Null from the reader hides this station and everything after it on the chain.
            if (found == null) {
                parents = Parents.Hidden
                reads[station.screen] = StationRead(rows = null, hidden = true)
                return@forEachIndexed
            }
            reads[station.screen] = StationRead(found.rows, found.more, rows)
            parents = Parents.Rows(found.rows)
        }
        return parents
    }

    // What a station already read hands on to the stations after it.
    fun parentsAt(screen: String): Parents {
        val read = reads[screen]
        // A station never read here, such as one before a hidden stop, hands on `Hidden`. A read
        // with null rows that is neither hidden nor skipped hands on an empty list.
        return if (read == null || read.hidden) Parents.Hidden
        else if (read.skipped) Parents.Skipped
        else Parents.Rows(read.rows ?: emptyList())
    }

    // Forward along every continuing route at once.
    val own = Parents.Rows(if (row == null) emptyList() else listOf(row))
    coroutineScope {
        when {
            // On a spur: the trunk continues from the station the spur leaves,
            // the spur continues from this row, the branches from the trunk's
            // end, and every other spur from its own leaving station.
            at.spur >= 0 -> {
                val spur = flow.spurs[at.spur]
                val leaf = leaves(flow, spur)
                val trunk = flow.stations.drop(leaf + 1)
                val atLeaf = parentsAt(flow.stations[leaf].screen)
                // The trunk must finish reading before any fork starts, because the branches hand
                // on from its end and the other spurs read their leaving station from `reads`,
                // which this call fills.
                val afterLeaf = forward(trunk, atLeaf)
                val spurRest = async { forward(spur.stations.drop(at.index + 1), own) }
                val forks = flow.branches.map { branch ->
                    async { forward(branch, afterLeaf) }
                } + flow.spurs.filterIndexed { s, _ -> s != at.spur }.map { otherSpur ->
                    async { forward(otherSpur.stations, parentsAt(otherSpur.from)) }
                }
                (listOf(spurRest) + forks).awaitAll()
            }
            // On the trunk: the trunk continues from this row, every branch
            // from the trunk's end, and every spur from its leaving station.
            at.branch < 0 -> {
                val trunk = flow.stations.drop(at.index + 1)
                val afterLast = forward(trunk, own)
                val forks = flow.branches.map { branch ->
                    async { forward(branch, afterLast) }
                }
                // A spur leaving from before this station reads its parents from the back walk.
                // One leaving from after it reads from the trunk's forward pass just above.
                val spurs = flow.spurs.map { spur ->
                    async { forward(spur.stations, parentsAt(spur.from)) }
                }
                (forks + spurs).awaitAll()
            }
            // On a branch: this branch continues from this row, the other
            // branches from the trunk's end, and every spur from its leaving station.
            else -> {
                // On a branch the back walk already covered the whole trunk, so its end is in
                // `reads`.
                val end = parentsAt(flow.stations.last().screen)
                val forks = flow.branches.mapIndexed { b, branch ->
                    async {
                        if (b == at.branch) forward(branch.drop(at.index + 1), own)
                        else forward(branch, end)
                    }
                }
                val spurs = flow.spurs.map { spur ->
                    async { forward(spur.stations, parentsAt(spur.from)) }
                }
                (forks + spurs).awaitAll()
            }
        }
    }
    return reads
}

// ---- judgement ----

/** A field's text, or empty when it is missing, null or not a primitive. */
private fun text(row: JsonObject, field: String): String =
    (row[field] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull ?: ""

/** One station's forward state. */
fun rowState(station: FlowStation, row: JsonObject): StationState {
    // A station without a status counts every row as done.
    val status = station.status ?: return StationState.DONE
    val value = text(row, "status")
    return when {
        // Stopped is tested before done, so a value listed in both counts as stopped.
        value in status.stopped -> StationState.STOPPED
        value in status.done -> StationState.DONE
        else -> StationState.OPEN
    }
}

/** A progress station's state off ONE parent row: categorical labels first, else numeric. */
fun progressState(station: FlowStation, parent: JsonObject): StationState {
    val progress = station.progress!!
    val value = text(parent, progress.field)
    // When labels exist the state is categorical and the numeric rules below never apply. Done is
    // tested before part way.
    progress.labels?.let {
        return when {
            value in progress.done.orEmpty() -> StationState.DONE
            value in progress.part.orEmpty() -> StationState.PART
            else -> StationState.NOT_YET
        }
    }
    if (value.isEmpty()) return StationState.NOT_YET
    // A numeric amount: zero or less is done, below the `of` field's value is part way.
    val answered = value.toDoubleOrNull()?.takeIf { it.isFinite() } ?: return StationState.NOT_YET
    if (answered <= 0) return StationState.DONE
    val target = progress.of?.let { text(parent, it).toDoubleOrNull() }
        ?.takeIf { it.isFinite() }
    // For example, "3" with `of` "10" is part way, "10" with `of` "10" is not yet, and "3" with no
    // readable `of` is not yet.
    return if (target != null && answered < target) StationState.PART else StationState.NOT_YET
}

/** A word for a progress state. */
private fun progressWord(state: StationState): String = when (state) {
    StationState.PART -> "Part way"
    StationState.DONE -> "Complete"
    else -> "Not yet"
}

/** The status line for one row at a station: the status's label if it has one, else the raw status, or the row's label without a status. */
private fun statusLabel(station: FlowStation, row: JsonObject): String {
    val status = station.status ?: return rowLabel(row, station.displayFields)
    val value = text(row, "status")
    // An unlabelled status shows as its raw value, which may be empty.
    return status.labels[value] ?: value
}

/** A readable label for one parent at a progress station. */
private fun progressLabel(station: FlowStation, parent: JsonObject): String {
    val progress = station.progress!!
    progress.labels?.let {
        val value = text(parent, progress.field)
        return it[value] ?: value
    }
    return progressWord(progressState(station, parent))
}

/**
 * Roll many states into one: stopped ones don't count unless all are stopped;
 * all done is done, all not yet is not yet, any done or part way is part way,
 * else open.
 */
fun summarise(states: List<StationState>): StationState {
    // For example, [STOPPED, DONE, OPEN] gives PART, [OPEN, NOT_YET] gives OPEN, and [STOPPED,
    // STOPPED] gives STOPPED.
    if (states.isEmpty()) return StationState.NOT_YET
    val live = states.filter { it != StationState.STOPPED }
    if (live.isEmpty()) return StationState.STOPPED
    return when {
        live.all { it == StationState.DONE } -> StationState.DONE
        live.all { it == StationState.NOT_YET } -> StationState.NOT_YET
        live.any { it == StationState.DONE || it == StationState.PART } -> StationState.PART
        else -> StationState.OPEN
    }
}

/**
 * The station before [station] on its own route, or null at the trunk's start:
 * a spur's first station follows the trunk station it leaves from, and a
 * branch's first station follows the trunk's last.
 */
fun stationBefore(flow: FlowSpec, station: FlowStation): FlowStation? {
    val at = locate(flow, station.screen) ?: return null
    if (at.spur >= 0) {
        val spur = flow.spurs[at.spur]
        return if (at.index == 0) flow.stations[leaves(flow, spur)] else spur.stations[at.index - 1]
    }
    if (at.branch < 0) return if (at.index == 0) null else flow.stations[at.index - 1]
    return if (at.index == 0) flow.stations.last() else flow.branches[at.branch][at.index - 1]
}

/**
 * How [station] shows, given what the walk read for it.  Parents whose row
 * stopped at the station before are left out.
 */
fun judge(flow: FlowSpec, station: FlowStation, read: StationRead?): StationView {
    fun view(state: StationState, sub: String, here: Boolean = false, openable: Boolean = false) =
        StationView(station, state, here, sub, openable)

    if (read == null || read.hidden) return view(StationState.HIDDEN, "")
    if (read.skipped) return view(StationState.SKIPPED, "Skipped")
    val before = stationBefore(flow, station)
    // At the trunk's start there is no previous station, so every parent is kept.
    val parents = (read.parents ?: emptyList())
        .filter { before == null || rowState(before, it) != StationState.STOPPED }
    if (read.here == Here.NEW) return view(StationState.OPEN, "New", here = true)
    if (read.here == Here.ROW) {
        // A `Here.ROW` read always holds exactly the current row.
        val row = read.rows!!.first()
        // A progress station you stand on is judged from its parents when it has any, otherwise
        // from its own row.
        val state = if (station.progress != null && parents.isNotEmpty())
            summarise(parents.map { progressState(station, it) })
        else rowState(station, row)
        return view(state, "You are here", here = true)
    }
    if (station.progress != null) {
        if (parents.isEmpty()) return view(StationState.NOT_YET, "Not yet")
        val families = parents.map { progressState(station, it) }
        val state = summarise(families)
        // Several parents read as a count, for example "2 of 3 done".
        val sub = if (parents.size == 1) progressLabel(station, parents.first())
            else "${families.count { it == StationState.DONE }} of ${parents.size} done"
        return view(state, sub, openable = state != StationState.NOT_YET || read.rows.orEmpty().isNotEmpty())
    }
    val rows = read.rows ?: emptyList()
    if (rows.isEmpty()) return view(StationState.NOT_YET, "Not yet")
    val states = rows.map { rowState(station, it) }
    val state = summarise(states)
    // Stopped rows are left out of the total: three rows with one stopped and one done read "1 of
    // 2 done", with "+" when the reader reported more.
    val live = states.count { it != StationState.STOPPED }
    val sub = if (rows.size == 1) statusLabel(station, rows.first())
        else if (state == StationState.STOPPED) "Stopped"
        else "${states.count { it == StationState.DONE }} of $live${if (read.more > 0) "+" else ""} done"
    return view(state, sub, openable = true)
}

/** Every station of the flow: the trunk, then the branches, then the spurs. */
fun allStations(flow: FlowSpec): List<FlowStation> =
    flow.stations + flow.branches.flatten() + flow.spurs.flatMap { it.stations }

fun describe(flow: FlowSpec, views: List<StationView>): String =
    flow.name + " flow: " + views.joinToString(". ") { view ->
        if (view.state == StationState.HIDDEN) "${view.station.label}, not shown"
        else "${view.station.label}, ${view.sub}"
    } + "."

/**
 * The whole flow on a grid: the trunk on row 0 from column 0, branch b on row
 * b from the column after the trunk's end, and each spur on its own row after
 * the branch rows, from the column after the trunk station it leaves.
 * [tracks] are the connections to draw.
 */
fun place(flow: FlowSpec): Layout {
    val slots = mutableListOf<Placed>()
    val tracks = mutableListOf<Pair<String, String>>() // from screen → to screen
    flow.stations.forEachIndexed { index, station -> slots.add(Placed(station, index, 0)) }
    for (i in 0 until flow.stations.size - 1) {
        tracks.add(flow.stations[i].screen to flow.stations[i + 1].screen)
    }
    val end = flow.stations.last()
    var columns = flow.stations.size + (flow.branches.maxOfOrNull { it.size } ?: 0)
    // Branch 0 shares row 0 with the trunk and carries on to its right.
    flow.branches.forEachIndexed { b, branch ->
        branch.forEachIndexed { s, station ->
            slots.add(Placed(station, flow.stations.size + s, b))
            val from = if (s == 0) end else branch[s - 1]
            tracks.add(from.screen to station.screen)
        }
    }
    // Each spur starts one column after the trunk station it leaves from, on its own row.
    val laneCount = flow.branches.size.coerceAtLeast(1)
    flow.spurs.forEachIndexed { s, spur ->
        val leaf = leaves(flow, spur)
        spur.stations.forEachIndexed { b, station ->
            slots.add(Placed(station, leaf + 1 + b, laneCount + s))
            // A spur's first track starts at its leaving trunk station.
            tracks.add((if (b == 0) spur.from else spur.stations[b - 1].screen) to station.screen)
        }
        // A spur can reach past the trunk and the longest branch, so it widens the grid.
        columns = maxOf(columns, leaf + 1 + spur.stations.size)
    }
    return Layout(slots, columns, laneCount + flow.spurs.size, tracks)
}

/** A row's pid, or empty when it has none. */
fun idOf(row: JsonObject): String =
    (row["pid"] as? JsonPrimitive)?.contentOrNull ?: ""
