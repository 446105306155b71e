package com.dratetor.gen2.ui.scout

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.generated.scoutSpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.koin.compose.KoinIsolatedContext

/** A new scout built, run and saved on its screen, through the app's graph, against the backend's stand-in. */
@OptIn(ExperimentalTestApi::class)
class ScoutScreenTest {
    @Test
    fun aTableIsPickedRunAndTheScoutKeptUnderAName() = runComposeUiTest {
        val app = TestServer.app()
        val session = app.koin.get<SessionStore>().session.value!!
        val repository = app.koin.get<ScoutRepository>()
        val kept = mutableListOf<String>()
        val opened = mutableListOf<String>()
        // The first callback records the table and pid of an opened row, and the third records
        // each kept pid.
        val host = ScoutHost(
            session.checkpoints, listOf("Schedule"), false, "${session.pid}@${session.tenantCode}", null,
            { table, pid -> opened += "$table/$pid" }, { true }, { kept += it }, {},
        )
        setContent { KoinIsolatedContext(app) { ScoutScreen(scoutSpec!!, null, host) } }

        onNodeWithContentDescription("Table").performClick()
        onNodeWithText("Meeting or events").performClick()
        onNodeWithText("Run").performClick()
        // Running is asynchronous, so the test waits for the results count to appear before
        // clicking a row.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("7 results").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Quarterly review").performScrollTo().performClick()
        // Clicking a result row hands its table and pid to the host, not the scout's own pid.
        assertEquals(listOf("CalendarEvent/E-2"), opened)

        onNodeWithText("Save").performScrollTo().performClick()
        onNodeWithContentDescription("Name").performTextInput("Events")
        // Two Save nodes now exist: the first opens the naming dialog, and the second confirms it.
        onAllNodesWithText("Save")[1].performClick()
        waitUntil(timeoutMillis = 10_000) { kept.isNotEmpty() }
        assertEquals(listOf("Events"), repository.mine.value.map { it.name })
        // The host is given the pid the repository assigned to the new saved scout.
        assertEquals(repository.mine.value.single().pid, kept.single())
    }
}
