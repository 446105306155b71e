package com.dratetor.gen2.ui.dashboards

import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.auth.AuthApi
import com.dratetor.gen2.ui.dashboards.board.ChartData
import com.dratetor.gen2.ui.dashboards.board.INSIGHTS
import com.dratetor.gen2.ui.dashboards.board.StatData
import com.dratetor.gen2.ui.dashboards.board.boardPanels
import com.dratetor.gen2.ui.dashboards.board.rangeDays
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.RequestActivity
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.data.createHttpClient
import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.generated.dashboardSpecs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The calendar dashboard's panels, read for a preset range from the backend's stand-in as the board does. */
class DashboardJobTest {
    @Test
    fun aPresetRangeReadsThePanelsLaidOutOnTheGrid() = runBlocking {
        TestServer.fresh()
        val http = createHttpClient(SessionSignals(), RequestActivity())
        val auth = AuthApi(http)
        auth.session()
        auth.signIn("ada@acme.test", "Ada-pass-1")
        val dashboard = dashboardSpecs.getValue("CompanyCalendar")
        val preset = QUICK_RANGES.first { it.key == "now-30d" }.range!!
        val (from, to) = rangeDays(preset, nowMillis())!!
        val panels = boardPanels(GraphQLClient(http).execute(INSIGHTS, buildJsonObject {
            put("screen", dashboard.name)
            put("from", from)
            put("to", to)
        }))
        assertTrue(panels.isNotEmpty())
        assertTrue(panels.all { it.grid.x + it.grid.w <= 24 && it.error == null })
        assertTrue(panels.any { it.data is StatData })
        val chart = panels.first { it.data is ChartData }.data as ChartData
        // One bar per day of the range.
        assertEquals(from, chart.labels.first())
        assertEquals(to, chart.labels.last())
    }
}
