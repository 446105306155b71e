/*
 * Exercises reports, record downloads, imports and a refused export against a TestServer app
 * signed in as a given user, with each service taken from that app's Koin graph. Each test is a
 * suspend block on Koin run inside runBlocking. Downloads are checked through what DocumentViewer
 * ends up showing, and imports by reading the rows back through EntityRepository and the sheet's
 * results.
 */
package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.composite.ReportRange
import com.dratetor.gen2.ui.composite.ReportRunner
import com.dratetor.gen2.ui.crud.EntityRepository
import com.dratetor.gen2.ui.crud.ListQuery
import com.dratetor.gen2.ui.crud.searchRequest
import com.dratetor.gen2.ui.document.DocumentViewer
import com.dratetor.gen2.ui.generated.entities.calendarEventSpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.koin.core.Koin

/** Reports, record files and imports through the app's graph (ReportRunner, TransferApi, DocumentViewer),
 *  against the backend's stand-in. List exports are tested from their notice, in MessagesDialogTest. */
class TransferJobsTest {
    private val events = ExportScreen.table("CalendarEvent", "Calendar Event")
    private val schedule = ExportScreen.composite("Schedule", "Schedule", false)

    /**
     * Builds an app signed in with the given credentials and runs block with its Koin as receiver,
     * blocking the test thread until the block returns.
     */
    private fun signedIn(email: String, password: String, block: suspend Koin.() -> Unit) =
        runBlocking { TestServer.app(email, password, "ACME").koin.block() }

    /** The PDF the viewer shows. */
    private fun Koin.shownPdf() = get<DocumentViewer>().shown.value!!.also {
        // Needs the shown document to be named .pdf and to begin with the PDF signature; the !!
        // fails the test when nothing is shown.
        assertTrue(it.name.endsWith(".pdf") && it.bytes.decodeToString(0, 5) == "%PDF-", it.name)
    }

    @Test
    fun aReportRunsForItsRangeAndOpensInTheViewer() = signedIn("ada@acme.test", "Ada-pass-1") {
        // Nothing is returned to check, so the report is seen only by reaching the viewer as a
        // PDF.
        get<ReportRunner>().run("EVENTS", "T-ACME", "pdf", ReportRange("2025-06-01", "2025-06-30"))
        shownPdf()
    }

    @Test
    fun aRecordsPdfOpensInTheViewer() = signedIn("ada@acme.test", "Ada-pass-1") {
        // The record's file goes to the viewer, not back to the caller.
        get<TransferApi>().download(schedule, "E-1", RecordFile.PDF)
        shownPdf()
    }

    @Test
    fun anImportUpsertsItsRowsAndItsResultsOpenInTheSheetWithTheSkippedRowMarked() = signedIn("ada@acme.test", "Ada-pass-1") {
        val api = get<TransferApi>()
        // The file is filled in under the screen's own columns.
        val header = api.loadSheet(events, emptyList()).columns.map { it.header }
        // Lays out one CSV row in header order, leaving every column that is not named empty.
        fun row(vararg cells: Pair<String, String>) = header.map { h -> cells.toMap()[h].orEmpty() }
        // Three rows: an update to an existing pid whose title has a comma and non-ASCII
        // characters, a new row with no pid, and a row with a pid that does not exist.
        val upload = csvBytes(header, listOf(
            row("Pid" to "E-1", "Title" to "Stand-up, Zoë’s"),
            row("Title" to "Wrap-up", "Kind" to "MEETING", "Starts" to "2025-06-30T16:00:00", "Ends" to "2025-06-30T17:00:00"),
            row("Pid" to "E-404", "Title" to "Lost"),
        ))
        // The next lines read the rows straight away, so the import must already be applied when
        // startImport returns.
        val started = api.startImport(events, "events.csv", upload)
        val rows = get<EntityRepository>()
        assertEquals("Stand-up, Zoë’s", rows.get(calendarEventSpec, "E-1")!!["title"]!!.jsonPrimitive.content)
        // The new row had no pid in the file, so it is found by searching for its title.
        val added = rows.search(calendarEventSpec, calendarEventSpec.documents.search!!, searchRequest(calendarEventSpec.columns, ListQuery(term = "Wrap-up"), null, 0, 10))
        assertEquals(1, added.totalRows)
        // Loading the sheet with the import's pid as results marks only the third row, the unknown
        // pid, as skipped.
        assertEquals(listOf(false, false, true), api.loadSheet(events, emptyList(), results = started.pid).skipped)
    }

    @Test
    fun withoutExportRightsTheServersRefusalIsWhatTheAppSays() = signedIn("ben@acme.test", "Ben-pass-1") {
        // Ben's staff group opens Schedule, but does not hold EXPORT.
        val refused = assertThrows<ServerException> { runBlocking { get<TransferApi>().startExport(schedule, JsonObject(emptyMap()), "long") } }
        // The server's own message and its 403 status reach the caller as a ServerException.
        assertEquals("You may not export Schedule." to 403, refused.message to refused.status)
    }
}
