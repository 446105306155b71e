package com.dratetor.gen2.ui.scout

import com.dratetor.gen2.ui.MainDispatcher
import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.auth.AuthApi
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.generated.scoutSpec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.junit.jupiter.api.assertThrows
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Scouts saved, listed, opened, run and deleted through the app's view model and repository, against the backend's stand-in. */
@ExtendWith(MainDispatcher::class)
class ScoutBackendJobsTest {
    /** A user signed in, with the repository and catalogue the shell would hand the screen. */
    private inner class Signed(val repository: ScoutRepository, val catalogue: ScoutCatalogue, val viewer: String) {
        fun open(pid: String?) = ScoutViewModel(catalogue, repository, pid, viewer, "Europe/London")

        suspend fun run(draft: Draft): ScoutViewModel = open(null).also { it.edit(draft); it.runDraft(); it.answered() }
    }

    private suspend fun signIn(email: String, password: String, tenant: String? = null): Signed {
        val http = TestServer.signedIn(email, password, tenant)
        val session = AuthApi(http).session()
        return Signed(ScoutRepository(GraphQLClient(http), scoutSpec), ScoutCatalogue(scoutSpec!!, session.checkpoints), "${session.pid}@${session.tenantCode}")
    }

    private fun job(block: suspend Signed.() -> Unit) = runBlocking {
        TestServer.fresh()
        withTimeout(20_000) { signIn("ada@acme.test", "Ada-pass-1").block() }
    }

    private suspend fun ScoutViewModel.answered(): ScoutUiState =
        state.first { !it.loading && !it.running && (it.results != null || it.runError != null || it.loadError != null) }

    private fun ScoutViewModel.cells() = state.value.results!!.rows.map { it.cells }

    @Test
    fun scoutsAreTheirOwnersAloneAndRunOnlyOverWhatTheyMayRead() = job {
        val kept = open(null).let {
            it.startOn("UserGroup")
            // A row link compares the pid it stores, though root is no member of ACME.
            it.edit(it.state.value.draft.copy(where = listOf(Condition("createdBy", Operator.EQ, listOf("U-ROOT")))))
            it.keep(null, "Groups", toDefinition(it.state.value.draft))
        }
        assertEquals(listOf("Groups"), repository.mine.value.map { it.name })

        val ben = signIn("ben@acme.test", "Ben-pass-1", "ACME")
        ben.repository.refreshMine()
        assertEquals(emptyList<SavedScout>(), ben.repository.mine.value)
        assertNull(ben.repository.saved(kept.pid))
        assertEquals("That scout is no longer there.", assertThrows<Exception> { runBlocking { ben.repository.delete(kept.pid) } }.message)
        assertEquals("You may not read Audit Headers.", ben.run(Draft("AuditHeader", columns = listOf("action"))).state.value.runError)

        // The app keeps one session: Ada signs in again. Opening her saved scout runs it: ACME's two groups.
        signIn("ada@acme.test", "Ada-pass-1")
        val opened = open(kept.pid)
        assertEquals(2, opened.answered().results!!.totalRows)
        assertEquals("Groups", opened.state.value.name)
        opened.delete()
        assertEquals(emptyList<SavedScout>(), repository.mine.value)
        assertNull(repository.saved(kept.pid))
    }

    @Test
    fun aListingFollowsAListWithinAWindowSortedAndPaged() = job {
        val draft = Draft(
            "CalendarEvent",
            include = listOf("calendarEventAttendees"),
            columns = listOf("title", "calendarEventAttendees.name"),
            where = listOf(Condition("calendarEventAttendees.email", Operator.CONTAINS, listOf("acme"))),
            orderBy = listOf(Order(path = "calendarEventAttendees.name", direction = Direction.DESC)),
            pageSize = 2,
        )
        val vm = run(draft)
        // One row per attendee; the client at the visit and Globex's events are left out.
        assertEquals(3, vm.state.value.results!!.totalRows)
        assertEquals(listOf(listOf("Quarterly review", "Dee Ruiz"), listOf("Team stand-up", "Ben Okafor")), vm.cells())
        assertEquals(listOf("E-2", "E-1"), vm.state.value.results!!.rows.map { it.pid })
        vm.page(1)
        vm.state.first { !it.running && it.page == 1 }
        assertEquals(listOf(listOf("Team stand-up", "Ada Lovelace")), vm.cells())

        // The last days since the 6th of June 2025 leave out the stand-up of the 2nd.
        val days = ChronoUnit.DAYS.between(LocalDate.of(2025, 6, 6), LocalDate.now()).toInt()
        val window = Condition("startsAt", Operator.WITHIN, within = Within(last = days, unit = DateUnit.DAY))
        assertEquals(listOf(listOf("Quarterly review", "Dee Ruiz")), run(draft.copy(where = draft.where + window)).cells())
    }

    @Test
    fun aSummaryTotalsItsGroupsAndBuckets() = job {
        val widths = run(
            Draft(
                "ReportColumn",
                include = listOf("reportSection"),
                summarise = true,
                groupBy = listOf(Group("reportSection.label")),
                measures = listOf(Measure(Fn.COUNT), Measure(Fn.SUM, "width"), Measure(Fn.AVG, "width"), Measure(Fn.MAX, "width")),
                orderBy = listOf(Order(fn = Fn.SUM, path = "width", direction = Direction.DESC)),
            ),
        ).state.value.results!!
        assertEquals(listOf("reportSection.label", "COUNT:", "SUM:width", "AVG:width", "MAX:width"), widths.columns.map { it.key })
        assertEquals(listOf(listOf("Events by kind", "4", "105", "26.25", "40"), listOf("Attendees", "2", "100", "50", "60")), widths.rows.map { it.cells })
        assertNull(widths.rows.first().pid)

        val months = Draft("CalendarEvent", summarise = true, groupBy = listOf(Group("startsAt", Bucket.MONTH)), orderBy = listOf(Order(path = "startsAt", bucket = Bucket.MONTH, direction = Direction.DESC)))
        assertEquals(listOf(listOf("2025-07", "1"), listOf("2025-06", "3")), run(months).cells())
        // Without groups, one row totals them all.
        assertEquals(listOf(listOf("4")), run(months.copy(groupBy = emptyList())).cells())
    }
}
