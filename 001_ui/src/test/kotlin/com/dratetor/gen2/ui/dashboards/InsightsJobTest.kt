package com.dratetor.gen2.ui.dashboards

import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.crud.EntityRepository
import com.dratetor.gen2.ui.dashboards.board.BoardPanel
import com.dratetor.gen2.ui.dashboards.board.INSIGHTS
import com.dratetor.gen2.ui.dashboards.board.PieData
import com.dratetor.gen2.ui.dashboards.board.StatData
import com.dratetor.gen2.ui.dashboards.board.boardPanels
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.generated.entities.calendarEventSpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The company calendar board's panels, computed by the backend's stand-in from the stored rows. */
class InsightsJobTest {
    @Test
    fun panelsCountTheEventsOfTheRange() = runBlocking {
        TestServer.fresh()
        val graphql = GraphQLClient(TestServer.signedIn())
        val june = buildJsonObject { put("screen", "CompanyCalendar"); put("from", "2025-06-01"); put("to", "2025-06-30") }
        fun events(panels: List<BoardPanel>) =
            (panels.single { it.key == "totals" }.data as StatData).items.first().value

        val before = boardPanels(graphql.execute(INSIGHTS, june))
        assertEquals(3.0, events(before))
        assertEquals(listOf("MEETING", "REVIEW", "VISIT"), (before.single { it.data is PieData }.data as PieData).slices.map { it.name })

        EntityRepository(graphql).save(calendarEventSpec, buildJsonObject {
            put("title", "Retro"); put("kind", "MEETING"); put("startsAt", "2025-06-27T15:00"); put("endsAt", "2025-06-27T16:00")
        })
        assertEquals(4.0, events(boardPanels(graphql.execute(INSIGHTS, june))))
    }
}
