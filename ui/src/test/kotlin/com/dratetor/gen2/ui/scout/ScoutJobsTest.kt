package com.dratetor.gen2.ui.scout

import com.dratetor.gen2.ui.MainDispatcher
import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.generated.scoutSpec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.koin.core.Koin
import org.koin.core.parameter.parametersOf

/** Exporting, renaming, opening and deleting a saved scout, and the working copy, through the app's graph
 *  (di/Modules.kt) and the scout's view model, against the backend's stand-in. */
@ExtendWith(MainDispatcher::class)
class ScoutJobsTest {
    /** Ada of ACME signed in, with the repository and catalogue that the screen takes. */
    private class Signed(val koin: Koin) {
        val repository: ScoutRepository = koin.get()
        private val session = koin.get<SessionStore>().session.value!!
        val catalogue = ScoutCatalogue(scoutSpec!!, session.checkpoints)
        val viewer = "${session.pid}@${session.tenantCode}"

        fun open(pid: String?) = koin.get<ScoutViewModel> { parametersOf(catalogue, pid, viewer, null) }
    }

    private fun job(block: suspend Signed.() -> Unit) = runBlocking {
        val signed = Signed(TestServer.app().koin)
        withTimeout(20_000) { signed.block() }
    }

    @Test
    fun theRowsExportWholeWhateverThePageShown() = job {
        val vm = open(null)
        vm.startOn("CalendarEvent")
        vm.edit(vm.state.value.draft.copy(columns = listOf("title"), orderBy = listOf(Order(path = "title", direction = Direction.ASC))))
        vm.runDraft()
        assertEquals(7, vm.state.first { !it.running && it.results != null }.results!!.rows.size)
        // A new page size runs again what ran, from its first page.
        vm.pageSize(2)
        val shown = vm.state.first { !it.running && it.results?.limit == 2 }
        assertEquals(2, shown.results!!.rows.size)
        assertEquals(2, shown.draft.pageSize)
        assertEquals(
            listOf("Client visit", "Quarterly review", "Summer offsite", "Supplier visit", "Team lunch", "Team stand-up", "Weekly planning"),
            vm.exportRows().map { it.cells.single() },
        )
    }

    @Test
    fun aSavedScoutRunsWhenOpenedKeepsItsQuestionThroughARenameAndIsDeleted() = job {
        val blank = open(null)
        blank.startOn("UserGroup")
        blank.edit(blank.state.value.draft.copy(columns = listOf("code")))
        // Leaving and coming back finds the blank scout as it was left.
        assertEquals(listOf("code"), open(null).state.value.draft.columns)
        assertTrue(repository.anyUnsaved())
        val kept = blank.keep(null, "Codes", toDefinition(blank.state.value.draft))
        // The blank scout's copy is retired once it has become a saved one.
        assertEquals("", open(null).state.value.draft.table)

        // Opening the saved scout runs it.
        val vm = open(kept.pid)
        vm.state.first { !it.loading && !it.running && it.results != null }
        vm.edit(vm.state.value.draft.copy(columns = listOf("code", "name")))
        assertTrue(vm.state.value.edited)
        vm.keep(kept.pid, "Group codes", vm.state.value.baseline)
        assertEquals(listOf("Group codes"), repository.mine.value.map { it.name })
        assertEquals(listOf("code"), fromDefinition(repository.saved(kept.pid)!!.definition).columns)
        // The edit stays unsaved, under the new name.
        assertTrue(vm.state.value.edited)
        assertEquals("Group codes", open(kept.pid).state.value.name)

        repository.forget()
        assertFalse(repository.anyUnsaved())
        assertNull(repository.workingCopies["$viewer|${kept.pid}"])

        vm.delete()
        assertEquals(emptyList<SavedScout>(), repository.mine.value)
        assertNull(repository.saved(kept.pid))
    }
}
