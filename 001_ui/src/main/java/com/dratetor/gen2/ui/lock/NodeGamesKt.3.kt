package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.abs

private val AMBER = Color(0xFFF59E0B)

@Composable private fun DotsBoard(game: DotsGame) {
    val s = game.state
    val geo = game.geometry
    val hover by remember { mutableIntStateOf(-1) }
    val focus by remember { mutableIntStateOf(0) }
    val focused by remember { mutableStateOf(false) }
    val flash = remember { Animatable(0f) }
    // width of the design space the board coordinates are given in
    val v = 680f
    Canvas(Modifier.fillMaxWidth().aspectRatio(1f)) {
        // Scales design units to pixels, e.g. a 340 px wide canvas gives u = 0.5, so a 150-unit
        // cell draws 75 px.
        val u = size.width / v
        val ox = 50f; val oy = 50f; val cell = 150f
        val nodeBrush = Brush.verticalGradient(listOf(brand(0f), brand(1f)), 0f, size.height)
        // claimed boxes: tinted square plus owner marker
        for (i in geo.boxes.indices) {
            // Boxes are stored row-major, s.b per row.
            val r = i / s.b; val c = i % s.b
            val bx = ox + c * cell; val by = oy + r * cell
            when (s.box[i]) { 1 -> drawRoundRect(Color(0x2E8B5CF6), Offset((bx + 12) * u, (by + 12) * u), Size((cell - 24) * u, (cell - 24) * u), cornerRadius = CornerRadius(16 * u)); 2 -> drawRoundRect(Color(0x29F59E0B), Offset((bx + 12) * u, (by + 12) * u), Size((cell - 24) * u, (cell - 24) * u), cornerRadius = CornerRadius(16 * u)) }
            val ctr = Offset((bx + cell / 2) * u, (by + cell / 2) * u)
            when (s.box[i]) {
                1 -> drawCircle(nodeBrush, 19f * u, ctr)
                2 -> drawCircle(AMBER, 16f * u, ctr, style = Stroke(7f * u))
            }
        }
        // edges
        for (e in geo.edges.indices) {
            val eg = geo.edges[e]; val h = eg.ay == eg.by
            val own = s.owner[e]
            if (own == 0) {
                // Open edges stop 34 units short of each endpoint so they stay clear of the grid
                // dots.
                val p0 = if (h) Offset((eg.ax + 34f) * u, eg.ay * u) else Offset(eg.ax * u, (eg.ay + 34f) * u)
                val p1 = if (h) Offset((eg.bx - 34f) * u, eg.by * u) else Offset(eg.bx * u, (eg.by - 34f) * u)
                // The highlight shows only while it is player 1's turn.
                val show = (hover == e || (focused && focus == e)) && s.turn == 1
                // Near-zero dashes with round caps draw a dotted line of 9-unit dots spaced about
                // 22 units apart.
                drawLine(Color(0xFF818CF8).copy(alpha = if (show) 0.85f else 0.30f), p0, p1, strokeWidth = 9f * u, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(0.1f * u, 22f * u), 0f))
            } else {
                // Triangle wave on the fractional part of flash: 0 at 0.0 and 1.0, peaking at 1 at
                // 0.5, so the last edge's width swings between 13 and 22 units.
                val lastPulse = if (e == s.last) (1f - abs(flash.value % 1f - 0.5f) * 2f) else 0f
                val w = (13f + 9f * lastPulse) * u
                val p0 = Offset(eg.ax * u, eg.ay * u); val p1 = Offset(eg.bx * u, eg.by * u)
                if (own == 1) drawLine(nodeBrush, p0, p1, strokeWidth = w, cap = StrokeCap.Round) else drawLine(AMBER, p0, p1, strokeWidth = w, cap = StrokeCap.Round)
            }
        }
        // grid dots on top
        val b = s.b
        // The ranges are inclusive: b boxes per side need b + 1 dots.
        for (r in 0..b) for (c in 0..b) {
            drawCircle(nodeBrush, 15f * u, Offset((ox + c * cell) * u, (oy + r * cell) * u))
        }
    }
}
