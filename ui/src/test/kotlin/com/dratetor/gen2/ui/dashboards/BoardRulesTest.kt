/*
 * Checks how boardPanels turns a dashboard's JSON into panels: fields it lacks get defaults, and a
 * panel without its data carries an error text instead.
 */
package com.dratetor.gen2.ui.dashboards

import com.dratetor.gen2.ui.dashboards.board.GridPos
import com.dratetor.gen2.ui.dashboards.board.StatData
import com.dratetor.gen2.ui.dashboards.board.boardPanels
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BoardRulesTest {
    @Test
    fun aPanelWithoutAGridTakesTheWholeWidthAndOneWithoutItsBodySaysSo() {
        val panels = boardPanels(
            Json.parseToJsonElement(
                """{"insights":{"panels":[
                  {"key":"a","title":"A","kind":"STAT","stats":{"horizontal":true,"items":[{"label":"Events","value":3}]}},
                  {"key":"b","title":"B","kind":"CHART","grid":{"x":16,"y":4,"w":8,"h":8}}
                ]}}""",
            ).jsonObject,
        )
        // Panel a has no grid, so it gets the full-width default of x 0, y 0, 24 wide and 8 high.
        assertEquals(GridPos(0, 0, 24, 8), panels[0].grid)
        assertEquals(3.0, (panels[0].data as StatData).items.single().value)
        assertEquals(GridPos(16, 4, 8, 8), panels[1].grid)
        // The CHART panel has no body, so its data is null and the error explains why.
        assertNull(panels[1].data)
        assertEquals("This panel came without its figures.", panels[1].error)
    }
}
