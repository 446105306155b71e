/*
 * Runs the table jobs through the app's Koin graph. Each test gets a Signed holder with the
 * graph's repository, session store and registry, plus an IO scope that is cancelled afterwards.
 * It builds view models or controllers from the graph with parameters. Results arrive as StateFlow
 * ui states, so each step waits for the first state that meets its condition, and each job is
 * capped at twenty seconds. The tests cover list search, sort, filter and paging; the list and row
 * screens; row edit, create and delete; a batch sheet import; pickers; and related and linked
 * lists.
 */
package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.MainDispatcher
import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.entities.appUserSpec
import com.dratetor.gen2.ui.generated.entities.calendarEventAttendeeSpec
import com.dratetor.gen2.ui.generated.entities.calendarEventSpec
import com.dratetor.gen2.ui.generated.entities.userGroupSpec
import androidx.compose.runtime.mutableStateOf
import com.dratetor.gen2.ui.data.ExportScreen
import com.dratetor.gen2.ui.data.SheetModel
import com.dratetor.gen2.ui.data.TransferApi
import com.dratetor.gen2.ui.data.saveBatchSheet
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.koin.compose.KoinIsolatedContext
import org.koin.core.KoinApplication
import org.koin.core.parameter.parametersOf

/** The table jobs through the app's own graph (di/Modules.kt), its view models and screens, against the backend's stand-in. */
@ExtendWith(MainDispatcher::class)
class TableJobsTest {
    /** A fresh seed, Ada of ACME signed in, and the app's graph over her session. */
    private class Signed(val app: KoinApplication, val scope: CoroutineScope) {
        /**
         * Resolved once when Signed is made, so every job step uses the same graph that
         * TestServer.app() built.
         */
        val repository: EntityRepository = app.koin.get()
        val sessions: SessionStore = app.koin.get()
        val registry: EntityRegistry = app.koin.get()

        /**
         * Resolves T with the given values passed as Koin parameters, for example
         * get<EntityRowViewModel>(spec, RowKey(pid)).
         */
        inline fun <reified T : Any> get(vararg parameters: Any) = app.koin.get<T> { parametersOf(*parameters) }
    }

    private fun job(block: suspend Signed.() -> Unit) = runBlocking {
        // A SupervisorJob keeps one failed child from cancelling the others, and finally cancels
        // the scope even after a timeout or failure, so controllers started in it stop with the
        // test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            withTimeout(20_000) { Signed(TestServer.app(), scope).block() }
        } finally {
            scope.cancel()
        }
    }

    /**
     * Suspends until the flow holds a state that passes test and returns that state; a current
     * value that already passes returns at once.
     */
    private suspend fun <T> StateFlow<T>.until(test: (T) -> Boolean): T = first(test)

    /**
     * Gives the loaded rows' titles in row order; it throws if a row has no title.
     */
    private fun ListUiState.titles() = rows.map { (it["title"] as JsonPrimitive).content }

    @Test
    fun listSearchesSortsFiltersAndPages() = job {
        val vm = get<EntityListViewModel>(calendarEventSpec)
        val list = vm.list
        list.reload()
        // Seven events for the first full load.
        assertEquals(7, list.uiState.until { !it.loading && it.totalRows > 0 }.totalRows)
        list.onTerm("review")
        // Each wait also names the expected total, since an earlier state with loading false would
        // otherwise satisfy it.
        assertEquals(listOf("Quarterly review"), list.uiState.until { !it.loading && it.totalRows == 1 }.titles())
        list.onTerm("")
        list.onSort(calendarEventSpec.columns.first { it.key == "title" })
        list.setBound("startsAt", FilterOp.GTE, "2025-06-10", dateTime = true)
        list.onPageSize(2)
        // After the title sort, the startsAt bound from 2025-06-10 and a page size of two, six
        // rows match, and page 0 holds the first two titles.
        val first = list.uiState.until { !it.loading && it.query.pageSize == 2 && it.totalRows == 6 }
        assertEquals(listOf("Client visit", "Quarterly review"), first.titles())
        list.onPage(1)
        // The check that rows changed keeps the wait from accepting page 1 while it still shows
        // page 0's rows.
        assertEquals(listOf("Summer offsite", "Supplier visit"), list.uiState.until { !it.loading && it.page == 1 && it.rows != first.rows }.titles())
        // The trail of a row reaches rows on pages not loaded yet.
        assertEquals("E-3", list.trail(0)!!.trail.at(0))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun listScreenSortsAndOpensARowWithItsStepper() = job {
        // Snapshot state: setting opened swaps the list for the row screen, whose callbacks step
        // to another pid or go back to the list.
        var opened by mutableStateOf<String?>(null)
        runComposeUiTest {
            setContent {
                KoinIsolatedContext(app) {
                    val pid = opened
                    if (pid == null) CrudListScreen(calendarEventSpec, { opened = it }, {})
                    else CrudRowScreen(calendarEventSpec, RowKey(pid), { opened = null }, { opened = it })
                }
            }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Team stand-up").fetchSemanticsNodes().isNotEmpty() }
            // Clicking the Title header sorts by title, and the header then shows an up arrow.
            onNodeWithText("Title").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Title ↑").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Quarterly review").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Board room").fetchSemanticsNodes().isNotEmpty() }
            // Second of seven by title, so the stepper offers both ways.
            onNodeWithText("2 of 7").assertExists()
        }
    }

    @Test
    fun rowEditsSavesCreatesAndDeletes() = job {
        val row = get<EntityRowViewModel>(calendarEventSpec, RowKey("E-1"))
        // Waits for the row to load before edit, which builds the form from the loaded row.
        row.uiState.until { it.row != null }
        row.edit()
        val form = row.uiState.value.form!!
        form.onValue(calendarEventSpec.field("location")!!, "Room 2")
        form.save()
        // An edited row asks before it overwrites what is stored.
        form.uiState.until { it.confirmingSave }
        form.confirmSave()
        // Once the write finishes, the form is gone and notice reads Saved; the reloaded row shows
        // the new location.
        val saved = row.uiState.until { it.form == null && it.notice == "Saved" }
        assertEquals("Room 2", (saved.row!!["location"] as JsonPrimitive).content)

        // RowKey(null) opens a new row whose form exists at once.
        val created = get<EntityRowViewModel>(calendarEventSpec, RowKey(null))
        val blank = created.uiState.value.form!!
        // Saving the blank form is stopped with a problem on title, and nothing is written.
        blank.save()
        assertEquals("Title is required", blank.uiState.value.problems["title"])
        for ((name, value) in listOf("title" to "Retro", "kind" to "MEETING", "startsAt" to "2025-06-30T10:00", "endsAt" to "2025-06-30T11:00")) {
            blank.onValue(calendarEventSpec.field(name)!!, value)
        }
        // The tenant picker preselects the session's tenant (its defaultCode) as a pick.
        blank.onPick(calendarEventSpec.foreignKeys.first { it.name == "tenant" }, "T-ACME", "ACME")
        blank.save()
        created.uiState.until { it.closed }
        // Finds the new row by searching the repository for Retro, because closing the view model
        // gives back no pid; single fails unless exactly one row matches.
        val found = repository.search(calendarEventSpec, calendarEventSpec.documents.search!!, searchRequest(calendarEventSpec.columns, ListQuery(term = "Retro"), null, 0, 10))
        val pid = found.rows.single().pid()!!

        val doomed = get<EntityRowViewModel>(calendarEventSpec, RowKey(pid))
        doomed.uiState.until { it.row != null }
        // askDelete only raises the confirm flag; delete removes the row and closes with notice
        // Deleted.
        doomed.askDelete()
        assertTrue(doomed.uiState.value.showDelete)
        doomed.delete()
        assertEquals("Deleted", doomed.uiState.until { it.closed }.notice)
        assertNull(repository.get(calendarEventSpec, pid))
    }

    @Test
    fun aBatchSheetSavesItsChangedRowsAsAnImport() = job {
        val api = get<TransferApi>()
        val screen = ExportScreen.table(calendarEventSpec.name, calendarEventSpec.label)
        // With update set, the sheet loads rows E-1 and E-2 for updating; setting the Title cell
        // of row 0 marks only that row as changed.
        val sheet = SheetModel(api.loadSheet(screen, listOf("E-1", "E-2")), update = true)
        sheet.set(0, sheet.columns.indexOfFirst { it.header == "Title" }, "Daily stand-up")
        val error = mutableStateOf<String?>(null)
        val saving = mutableStateOf(true)
        var closed = false
        // Only the changed row goes; the sheet closes once the import has started.
        assertEquals(1, sheet.rowsToSend().size)
        // Starts the import with the changed rows; on success it calls the close callback, sets
        // saving to false and leaves error null.
        saveBatchSheet(screen, true, api, sheet, sheet.rowsToSend(), null, { closed = true }, error, saving)
        assertEquals(Triple(true, false, null), Triple(closed, saving.value, error.value))
        assertEquals("Daily stand-up", (repository.get(calendarEventSpec, "E-1")!!["title"] as JsonPrimitive).content)
    }

    @Test
    fun pickersSearchAndLookUp() = job {
        // Searches the picker's options for the term be within the session's tenant, and labels
        // each option from the picker's display fields.
        val offered = repository.options(appUserPicker, "be", 20, sessions.session.value?.tenantCode)
        assertEquals(listOf("ben"), offered.map { rowLabel(it, appUserPicker.displayFields) })
        assertEquals("dee", repository.lookup(appUserPicker, "U-DEE")?.rowLabel(appUserPicker.displayFields))
    }

    @Test
    fun relatedListsFollowTheirParentAndLinksAdd() = job {
        // A ListController built by hand and tied through LinkedTo to event E-1, so it lists only
        // that event's attendees.
        val attendees = ListController(
            calendarEventAttendeeSpec, calendarEventAttendeeSpec.columns, calendarEventAttendeeSpec.documents.search,
            LinkedTo("CALENDAR_EVENT", "E-1"), repository, sessions, scope, CellContext(calendarEventAttendeeSpec, registry.names, registry),
        )
        attendees.reload()
        assertEquals(2, attendees.uiState.until { !it.loading && it.totalRows > 0 }.totalRows)

        val members = userGroupSpec.collections.first { it.name == "appusers" }
        // linkMember names the field of the group's member collection and must be set here; the
        // list shows the members of G-ACME-STAFF.
        val linked = ListController(
            appUserSpec, appUserSpec.columns, appUserSpec.documents.search, LinkedTo(members.linkMember!!, "G-ACME-STAFF"),
            repository, sessions, scope, CellContext(appUserSpec, registry.names, registry),
        )
        linked.reload()
        assertEquals(2, linked.uiState.until { !it.loading && it.totalRows > 0 }.totalRows)
        // Links U-ADA to the group through the repository; the next reload must then show three
        // members.
        repository.link(userGroupSpec, "G-ACME-STAFF", members, "U-ADA")
        linked.reload()
        val names = linked.uiState.until { !it.loading && it.totalRows == 3 }.rows.map { rowLabel(it, listOf("username")) }
        assertTrue("ada" in names)
    }
}
