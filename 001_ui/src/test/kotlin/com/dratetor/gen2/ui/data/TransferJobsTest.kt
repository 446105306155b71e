package com.dratetor.gen2.ui.data

import com.dratetor.gen2.server.readCsv
import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.auth.AuthApi
import com.dratetor.gen2.ui.composite.ReportRange
import com.dratetor.gen2.ui.composite.ReportRunner
import com.dratetor.gen2.ui.crud.EntityRepository
import com.dratetor.gen2.ui.document.DocumentViewer
import com.dratetor.gen2.ui.document.openPdf
import com.dratetor.gen2.ui.generated.entities.calendarEventSpec
import com.dratetor.gen2.ui.messages.ConversationKind
import com.dratetor.gen2.ui.messages.ConversationStatus
import com.dratetor.gen2.ui.messages.MessageFile
import com.dratetor.gen2.ui.messages.MessagesRepository
import com.dratetor.gen2.ui.serverUrl
import com.dratetor.gen2.ui.session.DeviceHttp
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

/** Reports, record files, exports, imports and the batch sheet through the app's TransferApi and
 *  ReportRunner against the backend's stand-in; files saved to disk are caught on their way in. */
class TransferJobsTest {
    private val saved = mutableListOf<ByteArray>()
    private val http = createHttpClient(SessionSignals(), RequestActivity()).config {
        install(createClientPlugin("saved") { onResponse { if (it.headers[HttpHeaders.ContentDisposition] != null) saved += it.bodyAsBytes() } })
    }
    private val viewer = DocumentViewer()
    private val api = TransferApi(http, viewer)
    private val events = ExportScreen.table("CalendarEvent", "Calendar Event")
    private val store get() = TestServer.backend.store

    private fun signedIn(email: String, password: String, block: suspend () -> Unit) = runBlocking {
        TestServer.fresh()
        AuthApi(http).session()
        AuthApi(http).signIn(email, password, "ACME")
        block()
    }

    private fun csv(bytes: ByteArray) = readCsv(bytes.decodeToString())

    private fun pdfText(bytes: ByteArray) = Loader.loadPDF(bytes).use { PDFTextStripper().getText(it) }

    /** The file of a notice among the user's messages. */
    private suspend fun delivered(pid: String): MessageFile {
        val messages = MessagesRepository(GraphQLClient(http))
        val notices = messages.inbox(ConversationStatus.OPENED).filter { it.kind == ConversationKind.NOTICE }
        return notices.flatMap { messages.conversation(it.pid)!!.messages }.mapNotNull { it.file }.single { it.pid == pid }
    }

    @Test
    fun aReportRunsFromItsStoredDefinitionOverTheRange() = signedIn("ada@acme.test", "Ada-pass-1") {
        ReportRunner(http, viewer).run("EVENTS", "T-ACME", "pdf", ReportRange("2025-06-01", "2025-06-30"))
        val shown = viewer.shown.value!!
        assertEquals("events-acme.pdf", shown.name)
        assertEquals(1, openPdf(shown.bytes).pages.size)
        val text = pdfText(shown.bytes)
        // June's three events of ACME, grouped by kind and counted; July's offsite is out of range.
        assertTrue(listOf("Team stand-up", "Quarterly review", "Client visit", "MEETING", "Total 3").all { it in text }, text)
        assertFalse("Summer offsite" in text)
        val refused = runCatching { ReportRunner(http, viewer).run("EVENTS", "T-ACME", "pdf") }.exceptionOrNull() as ServerException
        assertEquals("From is needed." to 400, refused.message to refused.status)
    }

    @Test
    fun aRecordComesAsPdfAndAsLongAndStackedCsv() = signedIn("ada@acme.test", "Ada-pass-1") {
        val schedule = ExportScreen.composite("Schedule", "Schedule", false)
        api.download(schedule, "E-1", RecordFile.PDF)
        assertEquals("schedule-team-stand-up.pdf", viewer.shown.value!!.name)
        assertTrue("Ben Okafor" in pdfText(viewer.shown.value!!.bytes))
        api.download(schedule, "E-1", RecordFile.CSV_LONG)
        api.download(schedule, "E-1", RecordFile.CSV_STACKED)
        val (long, stacked) = saved.takeLast(2).map(::csv)
        assertTrue(listOf("Details", "1", "Title", store.row("CalendarEvent", "E-1")!!["title"]!!.jsonPrimitive.content) in long)
        // The attendee table: its title, its columns, then one line per stored attendee.
        val invited = stacked.indexOf(listOf("Invited"))
        assertEquals(listOf(listOf("Ada Lovelace", "ada@acme.test"), listOf("Ben Okafor", "ben@acme.test")), stacked.subList(invited + 2, invited + 4).map { it.take(2) })
    }

    @Test
    fun aListExportArrivesAmongTheMessages() = signedIn("ada@acme.test", "Ada-pass-1") {
        val started = api.startExport(events, JsonObject(emptyMap()), "long")
        assertEquals(10_000 to "7 days", started.maxRows to started.retention)
        val file = delivered(started.pid)
        assertTrue(file.available && file.name.endsWith(".zip"))
        val zip = ZipInputStream(ByteArrayInputStream(DeviceHttp.fetch(serverUrl("files/${file.pid}"))!!.bytes))
        // A CSV per event that ACME sees, four of the six stored.
        assertEquals(4, generateSequence { zip.nextEntry }.count())
        val forImport = api.startExport(events, JsonObject(emptyMap()), "import")
        val rows = csv(DeviceHttp.fetch(serverUrl("files/${delivered(forImport.pid).pid}"))!!.bytes)
        assertEquals(listOf("Pid", "Title"), rows[0].take(2))
        assertEquals(listOf("E-1", "E-2", "E-3", "E-4"), rows.drop(1).map { it[0] })
    }

    @Test
    fun anImportUpsertsItsRowsAndReportsEachBack() = signedIn("ada@acme.test", "Ada-pass-1") {
        api.downloadTemplate(events)
        val header = csv(saved.single()).single()
        fun row(vararg cells: Pair<String, String>) = header.map { h -> cells.toMap()[h].orEmpty() }
        val upload = csvBytes(header, listOf(
            row("Pid" to "E-1", "Title" to "Stand-up, Zoë’s"),
            row("Title" to "Wrap-up", "Kind" to "MEETING", "Starts" to "2025-06-30T16:00:00", "Ends" to "2025-06-30T17:00:00"),
            row("Pid" to "E-404", "Title" to "Lost"),
        ))
        val started = api.startImport(events, "events.csv", upload)
        assertEquals(3 to "7 days", started.rows to started.retention)
        val repository = EntityRepository(GraphQLClient(http))
        assertEquals("Stand-up, Zoë’s", repository.get(calendarEventSpec, "E-1")!!["title"]!!.jsonPrimitive.content)
        assertTrue(store.rows("CalendarEvent").any { it["title"]!!.jsonPrimitive.content == "Wrap-up" })
        assertTrue(store.rows("AuditHeader").any { it["refPid"]!!.jsonPrimitive.content == "E-1" && it["action"]!!.jsonPrimitive.content == "UPDATE" })
        val file = delivered(started.pid)
        assertEquals("events-results.csv" to "Calendar Event", file.name to file.importedInto!!.label)
        // The results open in the sheet with the skipped row marked and its reason read-only.
        val sheet = api.loadSheet(events, emptyList(), results = started.pid)
        assertEquals(listOf(false, false, true), sheet.skipped)
        assertTrue(sheet.columns.last().readOnly && "There is no" in sheet.rows[2].last())
    }

    @Test
    fun theSheetHoldsTheStoredRowsWithTheirKeysHeld() = signedIn("ada@acme.test", "Ada-pass-1") {
        val sheet = SheetModel(api.loadSheet(events, listOf("E-2", "E-1")), update = true)
        val title = sheet.columns.indexOfFirst { it.header == "Title" }
        assertEquals("Quarterly review" to "Team stand-up", sheet.value(0, title) to sheet.value(1, title))
        assertFalse(sheet.editable(0, 0))
        assertTrue(sheet.editable(0, title))
    }

    @Test
    fun withoutExportOrImportRightsTheServerRefusesInPlainText() = signedIn("ben@acme.test", "Ben-pass-1") {
        // Ben's staff group opens Schedule, but holds neither EXPORT nor IMPORT.
        val schedule = ExportScreen.composite("Schedule", "Schedule", false)
        val refused = runCatching { api.startImport(schedule, "events.csv", csvBytes(listOf("Title"), listOf(listOf("x")))) }.exceptionOrNull() as ServerException
        assertEquals("You may not import into Schedule." to 403, refused.message to refused.status)
        val export = runCatching { api.startExport(schedule, JsonObject(emptyMap()), "long") }.exceptionOrNull() as ServerException
        assertEquals("You may not export Schedule." to 403, export.message to export.status)
        assertEquals(403, (runCatching { api.downloadPdf(events, "E-1") }.exceptionOrNull() as ServerException).status)
    }
}
