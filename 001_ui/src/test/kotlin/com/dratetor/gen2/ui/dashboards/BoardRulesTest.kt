package com.dratetor.gen2.ui.dashboards

import com.dratetor.gen2.ui.dashboards.board.ChartData
import com.dratetor.gen2.ui.dashboards.board.GridPos
import com.dratetor.gen2.ui.dashboards.board.Mark
import com.dratetor.gen2.ui.dashboards.board.Palette
import com.dratetor.gen2.ui.dashboards.board.Series
import com.dratetor.gen2.ui.dashboards.board.StatData
import com.dratetor.gen2.ui.dashboards.board.boardPanels
import com.dratetor.gen2.ui.dashboards.board.chartScale
import com.dratetor.gen2.ui.dashboards.board.pointAt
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
        assertEquals(GridPos(0, 0, 24, 8), panels[0].grid)
        assertEquals(3.0, (panels[0].data as StatData).items.single().value)
        assertEquals(GridPos(16, 4, 8, 8), panels[1].grid)
        assertNull(panels[1].data)
        assertEquals("This panel came without its figures.", panels[1].error)
    }

    private fun chart(stacked: Boolean, vararg series: List<Double?>) = ChartData(
        "Day", listOf("1", "2"), listOf("1", "2"),
        series.mapIndexed { i, v -> Series("s$i", v, Palette.IN, Mark.BARS) }, stacked,
    )

    @Test
    fun stackedBarsScaleToTheirSumsAndAHoverPicksTheNearestKey() {
        // Side by side the axis reaches the tallest bar; stacked it reaches the tallest pile.
        assertEquals(6.0, chartScale(chart(false, listOf(6.0, 1.0), listOf(4.0, null))).max)
        assertEquals(10.0, chartScale(chart(true, listOf(6.0, 1.0), listOf(4.0, null))).max)
        val placed = floatArrayOf(50f, 150f)
        val data = chart(false, listOf(1.0, 2.0))
        assertEquals(0, pointAt(99f, placed, data))
        assertEquals(1, pointAt(101f, placed, data))
        // Beyond half a slot past the last key, nothing is picked.
        assertNull(pointAt(201f, placed, data))
    }
}
