package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private val UNLIT = Color(0xFF334155)

private fun DrawScope.linkBoardCanvas(
    n: Int,
    analysis: LinkAnalysis,
    light: Color,
    angles: List<Animatable<Float, *>>,
    hover: MutableIntState,
    focused: MutableState<Boolean>,
    focus: MutableIntState,
    state: LinkState,
    solved: Animatable<Float, *>,
    deepest: Int,
) {
    // Each cell is a 100-unit square, so u maps units to pixels. Example: width 600 and n 3 give u
    // = 2, so each cell is 200 px.
    val u = size.width / (100f * n)
    for (i in 0 until n * n) {
        // Cells are row-major. Example: n 4 and i 6 give column 2, row 1.
        val cx = i % n
        val cy = i / n
        // The lit colour is sampled at the row's centre. Example: n 4, row 1 gives brand(0.375).
        val color = if (analysis.lit[i]) brand((cy + 0.5f) / n) else UNLIT
        translate(cx * 100f * u, cy * 100f * u) {
            drawRoundRect(
                Color.White.copy(alpha = if (hover.intValue == i) 0.09f else 0.05f),
                Offset(3f * u, 3f * u),
                Size(94f * u, 94f * u),
                CornerRadius(16f * u),
            )
            drawRoundRect(
                if (focused.value && focus.intValue == i) light else Color.White.copy(alpha = 0.06f),
                Offset(3f * u, 3f * u),
                Size(94f * u, 94f * u),
                CornerRadius(16f * u),
                style = Stroke(if (focused.value && focus.intValue == i) 4f * u else 1.5f * u),
            )
            val c = Offset(50f * u, 50f * u)
            withTransform({ rotate(angles[i].value, c) }) {
                for (d in 0 until 4) {
                    // Bit d of base is a link toward LinkRules.d[d]. It runs from the centre to
                    // the cell edge and turns with the animated angle.
                    if (state.base[i] and (1 shl d) != 0) {
                        val (dx, dy) = LinkRules.d[d]
                        drawLine(
                            color,
                            c,
                            Offset((50f + 50f * dx) * u, (50f + 50f * dy) * u),
                            strokeWidth = 16f * u,
                        )
                    }
                }
                val pop = if (state.done) {
                    // Depth staggers the pop: each level starts 70 units later inside a 600-unit
                    // window, and the total span is 600 + 70·deepest, so the deepest cell reaches
                    // 1 exactly when solved hits 1. Example: deepest 4, solved 0.5 gives 440; a
                    // depth-2 cell gets (440 − 140) / 600 = 0.5.
                    blip((solved.value * (600f + 70f * deepest) - 70f * analysis.depth[i]) / 600f)
                } else {
                    1f
                }
                if (i == LinkRules.hubOf(n)) {
                    drawCircle(color.copy(alpha = 0.7f), 33f * u * pop, c, style = Stroke(3f * u))
                    drawCircle(color, 24f * u * pop, c)
                } else if (LinkRules.count(state.base[i]) == 1) {
                    drawCircle(color, 18f * u * pop, c)
                } else {
                    // Only the hub and single-link cells scale with the pop.
                    drawCircle(color, 8f * u, c)
                }
            }
        }
    }
}

private fun SemanticsPropertyReceiver.untangleBoardSemantics(s: UntangleState, game: UntangleGame) {
    contentDescription = "Untangle board, ${s.n} nodes. ${game.status}"
}

private fun DrawScope.untangleBoardCanvas(
    v: Float,
    state: UntangleState,
    solved: Animatable<Float, *>,
    page: Color,
    hit: List<Boolean>,
    dragged: MutableIntState,
    hover: MutableIntState,
) {
    // Node positions are in v-unit coordinates and are scaled to the canvas width.
    val u = size.width / v
    val span = Brush.verticalGradient(listOf(brand(0f), brand(1f)), 0f, size.height)
    state.edges.forEachIndexed { e, (a, b) ->
        val pa = Offset(state.pts[a][0] * u, state.pts[a][1] * u)
        val pb = Offset(state.pts[b][0] * u, state.pts[b][1] * u)
        if (hit[e]) {
            drawLine(UNLIT, pa, pb, strokeWidth = 7f * u, cap = StrokeCap.Round)
        } else {
            drawLine(span, pa, pb, strokeWidth = 7f * u, cap = StrokeCap.Round)
        }
    }
    // The dragged node is drawn last so it stays on top.
    state.pts.indices
        .sortedBy { it == dragged.intValue }
        .forEach { i ->
            val c = Offset(state.pts[i][0] * u, state.pts[i][1] * u)
            if (i == hover.intValue || i == dragged.intValue) {
                drawCircle(Color(0x33818CF8), 46f * u, c)
            }
            // All nodes pop together here, with no per-node stagger.
            val r = 26f * u * blip(solved.value)
            drawCircle(span, r, c)
            drawCircle(page, r, c, style = Stroke(6f * u))
        }
}

private fun SemanticsPropertyReceiver.dotsBoardSemantics(s: DotsState, game: DotsGame) {
    contentDescription = "Dots and Links board, ${s.b} by ${s.b} squares. ${game.status}"
}

private fun dotsBoardFocusChanged(focused: MutableState<Boolean>, focusState: FocusState) {
    focused.value = focusState.isFocused
}
