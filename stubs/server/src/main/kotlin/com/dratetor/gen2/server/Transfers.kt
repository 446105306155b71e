// The backend's stand-in: the REST files of the app's TransferApi — one record as PDF or CSV, a
// list's export (a zip of a CSV per row, or one CSV for import), an import of a CSV applied as
// upserts, each delivered as a file in a notice among the user's messages; import templates and
// the batch sheet. Refusals come back as plain text with their status.
package com.dratetor.gen2.server

import com.dratetor.gen2.ui.composite.NodeMode
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.data.SheetColumn
import com.dratetor.gen2.ui.data.SheetData
import com.dratetor.gen2.ui.data.StartedExport
import com.dratetor.gen2.ui.data.StartedImport
import com.dratetor.gen2.ui.data.CSV_BOM
import com.dratetor.gen2.ui.data.csvBytes
import com.dratetor.gen2.ui.data.csvCell
import com.dratetor.gen2.ui.data.exportFilename
import com.dratetor.gen2.ui.data.slugOf
import com.dratetor.gen2.ui.generated.compositeSpecs
import com.dratetor.gen2.ui.generated.entitySpecs
import com.dratetor.gen2.ui.messages.ConversationKind
import com.dratetor.gen2.ui.messages.MessageFile
import com.dratetor.gen2.ui.messages.MessageImport
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private const val KEPT_DAYS = 7L
private const val RETENTION = "$KEPT_DAYS days"
private const val MAX_ROWS = 10_000
const val CSV = "text/csv; charset=utf-8"

/** A file on its way out: its name (none for a refusal's text), type and bytes. */
class Download(val name: String?, val type: String, val bytes: ByteArray) {
    suspend fun send(call: ApplicationCall, status: Int) {
        name?.let { call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"${it.replace(Regex("[\"\\\\/\r\n]"), "_")}\"") }
        call.respondBytes(bytes, ContentType.parse(type), HttpStatusCode.fromValue(status))
    }
}

/** A file kept for its owner until [until], downloaded at `files/{pid}`. */
class Kept(val pid: String, val owner: String, val name: String, val type: String, val bytes: ByteArray, val until: LocalDateTime)

/** One column of a screen's flat sheet: its header and the members from the root row to its value;
 *  [picks] when the last member names a referenced row by its shown field. */
class Column(
    val header: String, val path: List<String>, val key: Boolean = false, val required: Boolean = false,
    val readOnly: Boolean = false, val picks: Boolean = false, val choices: List<String> = emptyList(),
)

/** A block of a record: its title, and its rows with the columns read from each. */
class Section(val title: String, val columns: List<Column>, val rows: List<Map<String, JsonElement>>, val def: TypeDef)

/** A screen the files are made for: a table (one entity) or a composite (a tree of nodes). */
class Screen(val kind: String, val name: String, val label: String, val checkpoint: String, val def: TypeDef, val spec: EntitySpec?, val node: NodeSpec?)

fun Exchange.screen(): Screen {
    val name = param("name")
    val model = store.model
    val screen = when (param("kind")) {
        "table" -> entitySpecs.firstOrNull { it.name == name }?.let { Screen("table", name, it.label, it.checkpoint, model.type(it.name), it, null) }
        "composite" -> compositeSpecs.firstOrNull { it.name == name }?.let { Screen("composite", name, it.menuLabel, it.checkpoint, model.type(it.root), null, it.node) }
        else -> null
    } ?: throw Refusal("There is no screen ${param("kind")}/$name.", 404)
    val actor = store.actor(ws)
    if (!actor.holds(screen.checkpoint) || !actor.holds(screen.def.readCode)) throw Refusal("You may not read ${screen.label}.", 403)
    return screen
}

/** The field that names a row of [def] to a person (a code, a name), if it has one. */
fun Store.shownField(def: TypeDef): String? =
    def.spec?.displayFields?.firstOrNull() ?: listOf("code", "name").firstOrNull { it in def.scalars }

/** [path] from [def], ending at the shown field where it ends at a reference; and whether it does. */
fun Store.toShown(def: TypeDef, path: List<String>, shown: String? = null): Pair<List<String>, Boolean> {
    var at = def
    for (m in path.dropLast(1)) at = at.refs[m]?.let { model.type(it.target) } ?: return path to false
    val ref = at.refs[path.last()] ?: return path to false
    val field = shown ?: shownField(model.type(ref.target)) ?: return path to false
    return path + field to true
}

fun Store.cell(def: TypeDef, row: Map<String, JsonElement>, path: List<String>): String =
    if (path == listOf("pid")) pidOf(row) else valueAt(def, row, path).orEmpty()

/** The columns of the screen's flat sheet (templates, imports, the sheet, exports for import). */
fun Store.columns(s: Screen): List<Column> {
    val cols = if (s.node == null) {
        val spec = s.spec!!
        spec.fields.filter { it.readable && it.name != "pid" && it.name != "lck" }.map { f ->
            val shown = spec.relationships.firstOrNull { it.name == f.name && it.kind == RelationKind.FOREIGN_KEY }?.displayFields?.firstOrNull()
            val (path, picks) = toShown(s.def, listOf(f.name), shown)
            val readOnly = !f.editable && !f.createOnly
            Column(f.label, path, f.createOnly, f.markedRequired && !readOnly, readOnly, picks, f.options)
        }
    } else {
        fun of(node: NodeSpec, picked: Boolean): List<Column> = node.fields.map { f ->
            val (path, picks) = toShown(s.def, f.path.split('.'), f.relationship?.displayFields?.firstOrNull())
            val key = path.size == 1 && path[0] in s.def.keys
            val readOnly = !key && (picked || f.readOnly || f.derived)
            Column(f.label, path, key, f.markedRequired && !readOnly, readOnly, picks, f.options.map { it.value })
        } + node.treeChildren.flatMap { of(it, picked || (it.modes.isNotEmpty() && it.modes.all { m -> m == NodeMode.PICK })) }
        of(s.node, false)
    }
    return if (cols.any { it.key }) cols else listOf(Column("Pid", listOf("pid"), key = true)) + cols
}

/** One record as its sections: a table row's fields; a composite's nodes, collections included. */
fun Store.record(s: Screen, row: Row, actor: Actor): List<Section> {
    if (s.node == null) return listOf(Section(s.label, columns(s).filter { it.path != listOf("pid") }, listOf(row), s.def))
    val out = mutableListOf<Section>()
    fun walk(node: NodeSpec) {
        if (!node.collection) {
            val cols = node.fields.map { f -> Column(f.label, toShown(s.def, f.path.split('.'), f.relationship?.displayFields?.firstOrNull()).first) }
            if (cols.isNotEmpty()) out += Section(node.heading ?: node.label, cols, listOf(row), s.def)
            node.children.forEach(::walk)
            return
        }
        var def = s.def
        var parent: Map<String, JsonElement> = row
        for (m in node.path.split('.').dropLast(1)) {
            val ref = def.refs[m] ?: return
            parent = row(ref.target, text(parent, m)) ?: return
            def = model.type(ref.target)
        }
        val target = model.type(def.many[node.relationship ?: node.segment]?.target ?: return)
        val rows = related(def, parent, node.relationship ?: node.segment).filter { visible(target, it, actor) }
        val cols = node.fields.map { f -> Column(f.label, toShown(target, f.path.removePrefix("${node.path}.").split('.'), f.relationship?.displayFields?.firstOrNull()).first) }
            .ifEmpty { target.spec?.columns.orEmpty().map { c -> Column(c.label, toShown(target, c.key.split('.')).first) } }
        out += Section(node.label, cols, rows, target)
    }
    walk(s.node)
    return out
}

/** The text that names [row] of the screen, for titles and file names. */
fun Store.title(s: Screen, row: Map<String, JsonElement>): String =
    (s.node?.displayFields ?: s.spec!!.displayFields).mapNotNull { text(row, it) }.joinToString(" ").ifBlank { pidOf(row) }

/** A record's CSV: long (a line per value) or stacked (each section's table under its title). */
fun Store.recordCsv(sections: List<Section>, layout: String): ByteArray = when (layout) {
    "long" -> csvBytes(
        listOf("Section", "Row", "Field", "Value"),
        sections.flatMap { s -> s.rows.flatMapIndexed { i, r -> s.columns.map { c -> listOf(s.title, "${i + 1}", c.header, cell(s.def, r, c.path)) } } },
    )
    "stacked" -> csvLines(sections.flatMap { s ->
        listOf(listOf(s.title), s.columns.map { it.header }) + s.rows.map { r -> s.columns.map { c -> cell(s.def, r, c.path) } } + listOf(emptyList())
    })
    else -> throw Refusal("A record comes as CSV long or stacked.")
}

/** A record's PDF: a section of one row as label and value, others as a table. */
fun Store.recordPdf(title: String, sections: List<Section>): ByteArray = Pdf(title).apply {
    for (s in sections) {
        heading(s.title)
        if (s.rows.size == 1 && s.columns.size > 1) table(listOf("Field", "Value"), s.columns.map { c -> listOf(c.header, cell(s.def, s.rows[0], c.path)) }, listOf(1f, 2f))
        else if (s.rows.isEmpty()) text("None.")
        else table(s.columns.map { it.header }, s.rows.map { r -> s.columns.map { c -> cell(s.def, r, c.path) } })
    }
}.bytes()

/** The CSV cells as rows: quotes, doubled quotes, CRLF or LF, a BOM, and the leading apostrophe
 *  that the app's writer puts before a formula's first character. */
fun readCsv(text: String): List<List<String>> {
    val rows = mutableListOf<List<String>>()
    var row = mutableListOf<String>()
    val cell = StringBuilder()
    var quoted = false
    val s = text.removePrefix("\uFEFF")
    var i = 0
    fun endCell() { row += cell.toString().let { if (Regex("^'[=+@\\t\\r-]").containsMatchIn(it)) it.drop(1) else it }; cell.clear() }
    while (i < s.length) {
        val c = s[i++]
        when {
            quoted && c == '"' && s.getOrNull(i) == '"' -> { cell.append('"'); i++ }
            c == '"' -> quoted = !quoted
            quoted -> cell.append(c)
            c == ',' -> endCell()
            c == '\n' -> { endCell(); rows += row; row = mutableListOf() }
            c != '\r' -> cell.append(c)
        }
    }
    if (cell.isNotEmpty() || row.isNotEmpty()) { endCell(); rows += row }
    return rows
}

/** The parts of a multipart/form-data body: name → (file name, content). */
private fun Exchange.parts(): Map<String, Pair<String?, String>> {
    val boundary = call.request.headers[HttpHeaders.ContentType]?.substringAfter("boundary=", "")?.trim('"')
        ?.takeIf { it.isNotEmpty() } ?: throw Refusal("Send the file as multipart form data.")
    fun attr(head: String, key: String) = Regex("\\b$key=(\"([^\"]*)\"|[^;\r\n]*)").find(head)?.groupValues?.let { it[2].ifEmpty { it[1] } }
    return text.split("--$boundary").drop(1).filter { it.startsWith("\r\n") }.associate { part ->
        val head = part.substringBefore("\r\n\r\n")
        attr(head, "name").orEmpty() to (attr(head, "filename") to part.substringAfter("\r\n\r\n").removeSuffix("\r\n"))
    }
}

fun Backend.keep(owner: String, name: String, type: String, bytes: ByteArray): Kept =
    Kept(newPid(), owner, name, type, bytes, LocalDateTime.now().plusDays(KEPT_DAYS).truncatedTo(ChronoUnit.SECONDS)).also { files[it.pid] = it }

/** A kept file as the messages show it: gone once its time is up. */
fun Backend.shown(file: MessageFile?): MessageFile? =
    file?.copy(available = files[file.pid]?.let { LocalDateTime.now() < it.until } == true)

/** Delivers [kept] to its owner as a notice among the messages. */
private fun Exchange.notice(subject: String, body: String, kept: Kept, into: MessageImport? = null) {
    val file = MessageFile(kept.pid, kept.name, kept.bytes.size.toDouble(), kept.until.toString(), true, into)
    val tenant = store.row("Tenant", ws.tenant)?.let { store.text(it, "code") }.orEmpty()
    backend.threads += Talk(kind = ConversationKind.NOTICE, subject = subject, tenant = tenant, startedBy = null, members = listOf(kept.owner))
        .also { it.messages += Note(from = null, body = body, file = file) }
}

private fun Exchange.needs(code: String, what: String) {
    if (!store.actor(ws).holds(code)) throw Refusal("You may not $what.", 403)
}

private fun Exchange.rowOf(s: Screen, pid: String): Row =
    store.visibleRow(s.def, pid, store.actor(ws)) ?: throw Refusal("That ${s.label} record is no longer there.", 404)

/** The rows of [upload] applied to the screen's root as upserts, each on its own: a row that is
 *  refused is skipped with its reason. Returns the results: the cells, outcome and reason. */
private fun Exchange.importRows(s: Screen, upload: List<List<String>>): List<List<String>> {
    val columns = store.columns(s)
    val head = upload.firstOrNull().orEmpty().map { h -> columns.indexOfFirst { it.header.equals(h.trim().removeSuffix(" *"), true) } }
    if (head.none { it >= 0 }) throw Refusal("The file has none of the columns of ${s.label}.")
    val actor = store.actor(ws)
    val write = Write(actor, store.text(user, "username"))
    return upload.drop(1).filter { r -> r.any { it.isNotBlank() } }.map { r ->
        val cells = columns.indices.map { c -> head.indexOf(c).takeIf { it >= 0 }?.let { r.getOrNull(it)?.trim() }.orEmpty() }
        val (outcome, reason) = try {
            store.atomically { upsertRow(s, columns, cells, actor, write) } to ""
        } catch (e: Refusal) {
            "Skipped" to e.message.orEmpty()
        }
        cells + outcome + reason
    }
}

private fun Exchange.upsertRow(s: Screen, columns: List<Column>, cells: List<String>, actor: Actor, write: Write): String {
    val keys = columns.indices.filter { columns[it].key }
    val old = if (keys.any { cells[it].isEmpty() }) null else store.rows(s.def.name).firstOrNull { r ->
        store.visible(s.def, r, actor) && keys.all { store.cell(s.def, r, columns[it].path).equals(cells[it], true) }
    }
    if (old == null && columns[keys.first()].path == listOf("pid") && cells[keys.first()].isNotEmpty()) throw Refusal("There is no ${s.label} record ${cells[keys.first()]}.")
    val given = columns.indices.filter { cells[it].isNotEmpty() && !columns[it].readOnly && columns[it].path != listOf("pid") && (old == null || !columns[it].key) }
    // A change anywhere in the row's tree (its nested rows too) leaves an audit row.
    val audits = store.rows("AuditHeader").size
    store.upsert(s.def, inputOf(s.def, old, given.map { columns[it] to cells[it] }, actor, 0), write)
    return when {
        old == null -> "Created"
        store.rows("AuditHeader").size > audits -> "Updated"
        else -> "Unchanged"
    }
}

/** The upsert input for [cells] at [depth] of their paths, nested rows by their own pid. */
private fun Exchange.inputOf(def: TypeDef, old: Map<String, JsonElement>?, cells: List<Pair<Column, String>>, actor: Actor, depth: Int): JsonObject {
    val input = mutableMapOf<String, JsonElement>()
    old?.let { input["pid"] = JsonPrimitive(pidOf(it)) }
    for ((member, group) in cells.groupBy { it.first.path[depth] }) {
        val (col, value) = group.first()
        val ref = def.refs[member]
        input[member] = when {
            ref == null && col.path.size == depth + 1 -> when (def.scalars[member]) {
                Control.INTEGER, Control.DECIMAL -> value.toDoubleOrNull()?.let { if (def.scalars[member] == Control.INTEGER) JsonPrimitive(it.toLong()) else JsonPrimitive(it) }
                    ?: throw Refusal("${col.header}: a number.")
                Control.CHECKBOX -> JsonPrimitive(value.lowercase() in listOf("true", "yes", "1", "x"))
                null -> throw Refusal("${store.label(def)} has no field $member.")
                else -> JsonPrimitive(value)
            }
            ref == null -> throw Refusal("${store.label(def)} has no reference $member.")
            col.picks && col.path.size == depth + 2 -> {
                val target = store.model.type(ref.target)
                val found = store.rows(ref.target).filter { store.visible(target, it, actor) && store.text(it, col.path.last()).equals(value, true) }
                pidRef(pidOf(found.singleOrNull() ?: throw Refusal("${col.header}: there is ${if (found.isEmpty()) "no" else "more than one"} ${store.label(target)} $value.")))
            }
            col.path.size == depth + 1 -> pidRef(value)
            else -> inputOf(store.model.type(ref.target), old?.let { store.row(ref.target, store.text(it, member)) }, group, actor, depth + 1)
        }
    }
    return JsonObject(input)
}

/** An endpoint of files: its refusals are plain text. */
fun Route.fileEndpoint(b: Backend, method: HttpMethod, path: String, handler: Exchange.() -> Reply) = with(b) {
    endpoint(method, path, Gate.UNLOCKED) {
        try {
            handler()
        } catch (e: Refusal) {
            Reply(e.status, null, Download(null, "text/plain; charset=utf-8", e.message.orEmpty().toByteArray()))
        }
    }
}

/** CSV lines of any width, as the app's writer quotes cells. */
fun csvLines(lines: List<List<String>>): ByteArray =
    (CSV_BOM + lines.joinToString("") { line -> line.joinToString(",", transform = ::csvCell) + "\r\n" }).encodeToByteArray()

fun Route.transferRoutes(b: Backend) = with(b) {
    reportRoutes(b)
    fileEndpoint(b, HttpMethod.Get, "exports/{kind}/{name}/{pid}") {
        val s = screen()
        val row = rowOf(s, param("pid"))
        val sections = store.record(s, row, store.actor(ws))
        val stem = slugOf("${s.label} ${store.title(s, row)}", "record")
        val file = if (call.request.queryParameters["format"] == "pdf") Download("$stem.pdf", "application/pdf", store.recordPdf("${s.label}: ${store.title(s, row)}", sections))
        else Download("$stem.csv", CSV, store.recordCsv(sections, call.request.queryParameters["layout"] ?: "long"))
        Reply(200, null, file)
    }
    fileEndpoint(b, HttpMethod.Get, "imports/{kind}/{name}/template") {
        val s = screen()
        needs("IMPORT", "import into ${s.label}")
        Reply(200, null, Download("${slugOf(s.label, "import")}-import-template.csv", CSV, csvBytes(store.columns(s).map { it.header }, emptyList())))
    }
    fileEndpoint(b, HttpMethod.Post, "exports/{kind}/{name}") {
        val s = screen()
        needs("EXPORT", "export ${s.label}")
        val layout = body.str("layout") ?: "long"
        val label = body.str("label") ?: s.label
        val actor = store.actor(ws)
        val rows = store.search(s.def, JsonObject((body["request"] as? JsonObject).orEmpty() + ("limit" to JsonPrimitive(MAX_ROWS))), actor).first
        val kept = if (layout == "import") {
            val columns = store.columns(s)
            keep(ws.user!!, exportFilename("$label import", "csv"), CSV, csvBytes(columns.map { it.header }, rows.map { r -> columns.map { store.cell(s.def, r, it.path) } }))
        } else {
            val zip = ByteArrayOutputStream()
            ZipOutputStream(zip).use { z ->
                rows.forEachIndexed { i, r ->
                    z.putNextEntry(ZipEntry("${i + 1}-${slugOf(store.title(s, r), "row")}.csv"))
                    z.write(store.recordCsv(store.record(s, r, actor), layout))
                }
            }
            keep(ws.user!!, exportFilename("$label $layout", "zip"), "application/zip", zip.toByteArray())
        }
        notice("Export of $label", "${rows.size} rows of $label exported.", kept)
        Reply(200, encode(StartedExport.serializer(), StartedExport(kept.pid, MAX_ROWS, RETENTION)))
    }
    fileEndpoint(b, HttpMethod.Post, "imports/{kind}/{name}") {
        val s = screen()
        needs("IMPORT", "import into ${s.label}")
        val parts = parts()
        val (name, content) = parts["file"] ?: throw Refusal("Choose a CSV file to import.")
        val label = parts["label"]?.second ?: s.label
        val results = importRows(s, readCsv(content))
        val headers = store.columns(s).map { it.header } + "Outcome" + "Reason"
        val stem = name?.substringBeforeLast('.')?.takeIf { it.isNotBlank() } ?: slugOf(label, "import")
        val kept = keep(ws.user!!, "$stem-results.csv", CSV, csvBytes(headers, results))
        val counts = results.groupingBy { it[headers.size - 2] }.eachCount().entries.joinToString { (o, n) -> "$n ${o.lowercase()}" }
        notice("Import into $label", "${results.size} rows read into $label: ${counts.ifEmpty { "none" }}.", kept, MessageImport(s.kind, s.name, label))
        Reply(200, encode(StartedImport.serializer(), StartedImport(kept.pid, results.size, RETENTION)))
    }
    fileEndpoint(b, HttpMethod.Post, "imports/{kind}/{name}/sheet") {
        val s = screen()
        needs("IMPORT", "import into ${s.label}")
        val columns = store.columns(s)
        val sheet = columns.map { SheetColumn(it.header, required = it.required, key = it.key, readOnly = it.readOnly, choices = it.choices) }
        val data = body.str("results")?.let { pid ->
            val kept = files[pid]?.takeIf { it.owner == ws.user && LocalDateTime.now() < it.until } ?: throw Refusal("Those results are no longer kept.", 404)
            val rows = readCsv(kept.bytes.decodeToString()).drop(1)
            SheetData(sheet + SheetColumn("Reason", readOnly = true), rows.map { it.take(columns.size) + it.getOrElse(columns.size + 1) { "" } }, rows.map { it.getOrNull(columns.size) == "Skipped" })
        } ?: SheetData(sheet, (body["pids"] as? JsonArray).orEmpty().map { p -> rowOf(s, p.jsonPrimitive.content).let { r -> columns.map { store.cell(s.def, r, it.path) } } })
        Reply(200, encode(SheetData.serializer(), data))
    }
    fileEndpoint(b, HttpMethod.Get, "files/{pid}") {
        val kept = files[param("pid")]?.takeIf { it.owner == ws.user } ?: throw Refusal("There is no such file.", 404)
        if (LocalDateTime.now() >= kept.until) throw Refusal("This file is no longer kept.", 410)
        Reply(200, null, Download(kept.name, kept.type, kept.bytes))
    }
}
