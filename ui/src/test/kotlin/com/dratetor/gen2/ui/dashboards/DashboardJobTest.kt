package com.dratetor.gen2.ui.dashboards

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runComposeUiTest
import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.generated.dashboardSpecs
import org.junit.jupiter.api.Test
import org.koin.compose.KoinIsolatedContext

/** The calendar dashboard's screen through the app's graph, showing the panels the backend's stand-in answers. */
@OptIn(ExperimentalTestApi::class)
class DashboardJobTest {
    @Test
    fun theDashboardShowsItsPanels() = runComposeUiTest {
        val app = TestServer.app()
        setContent { KoinIsolatedContext(app) { DashboardScreen(dashboardSpecs.getValue("CompanyCalendar")) } }
        // The stand-in's seed places Weekly planning on the day it starts: today, which the dashboard shows.
        for (panel in listOf("In this period", "Events per day", "By kind", "Busiest events", "Weekly planning")) {
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(panel)).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
