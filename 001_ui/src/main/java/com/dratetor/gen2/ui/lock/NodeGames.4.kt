package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.theme.LocalAppTheme
import kotlin.math.floor
import kotlin.math.min
import kotlinx.coroutines.launch

@Composable
private fun LinkBoard(game: LinkGame) {
    val s = game.state
    val n = s.n
    val a = game.analysis
    val light = LocalAppTheme.current.tokens.primaryLight
    val scope = rememberCoroutineScope()
    // Target angle per cell, in degrees; reset whenever a new board is dealt.
    val targets = remember(s.base) { FloatArray(n * n) { s.rot[it].toFloat() * 90.0f } }
    val angles = remember(s.base) { List(n * n) { Animatable(targets[it]) } }
    val solved = remember(s.base) { Animatable(if (s.done) 1.0f else 0.0f) }
    // Deepest sets both the solve fade length and how widely the reveal spreads. With deepest 3
    // the fade takes 810 ms, and at solved 0.5 a depth-1 node is fully lit (0.5 × 4 − 1, clamped
    // to 1) while depth-2 nodes are still at 0.
    val deepest = a.depth.maxOrNull() ?: 0
    LaunchedEffect(s.done) {
        // The solved value starts at 1 when a board is dealt already done, so this check skips
        // replaying the fade.
        if (s.done && solved.value < 1.0f) {
            solved.animateTo(1.0f, tween(600 + deepest * 70, easing = LinearEasing))
        }
    }
    var focus by remember(s.base) { mutableIntStateOf(0) }
    var focused by remember { mutableStateOf(false) }
    var hover by remember { mutableIntStateOf(-1) }
    val focusRequester = remember { FocusRequester() }
    val turn: (Int, Int) -> Unit = { i, dir ->
        val m = game.state.n * game.state.n
        if (i in 0 until m) {
            game.rotate(i, dir)
            // Targets keep adding up instead of wrapping at 360, so each turn animates exactly a
            // quarter turn in its own direction. For example, 270 + 90 goes to 360 and not back to
            // 0.
            val v = targets[i] + dir * 90.0f
            targets[i] = v
            // A new animateTo on the same node cancels the running one and springs on from the
            // current angle.
            scope.launch { angles[i].animateTo(v, spring(0.72f, 380.0f)) }
            focus = i
        }
    }
    Canvas(
        Modifier.fillMaxSize()
            .semantics {
                contentDescription = "${n}x$n link board. Rotatable nodes; connect everything to the seal."
                stateDescription = if (game.state.done) "complete" else "not complete"
            }
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                val step = when (event.key) {
                    Key.DirectionUp -> -n
                    Key.DirectionDown -> n
                    Key.DirectionLeft -> -1
                    Key.DirectionRight -> 1
                    else -> 0
                }
                if (event.key == Key.Enter || event.key == Key.Spacebar) {
                    turn(focus, if (event.isShiftPressed) -1 else 1)
                } else {
                    if (step == 0) return@onKeyEvent false
                    val j = focus + step
                    val across = step == 1 || step == -1
                    // Left/right moves must stay within the same row.
                    if (j in 0 until n * n && (!across || j / n == focus / n)) {
                        focus = j
                    }
                }
                // Arrow keys are consumed even when blocked at an edge.
                true
            }
            .pointerInput(n) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull() ?: continue
                        // This must match the drawing geometry. For a 300×200 area with n = 4, d
                        // is 50, cx is 50 and cy is 0.
                        val d = min(size.width, size.height).toFloat() / n
                        val cx = size.width / 2.0f - d * n / 2.0f
                        val cy = size.height / 2.0f - d * n / 2.0f
                        // floor is used instead of toInt so a point left of or above the grid
                        // gives −1 and not 0, which would select a cell wrongly.
                        val col = floor((change.position.x - cx) / d).toInt()
                        val row = floor((change.position.y - cy) / d).toInt()
                        val cell = if (col in 0 until n && row in 0 until n) row * n + col else -1
                        when (event.type) {
                            PointerEventType.Exit -> hover = -1
                            PointerEventType.Press -> {
                                hover = cell
                                if (cell >= 0) {
                                    // A tap takes focus so that later keys act on the tapped cell.
                                    focusRequester.requestFocus()
                                    turn(cell, 1)
                                    change.consume()
                                }
                            }
                            else -> hover = cell
                        }
                    }
                }
            }
    ) {
        val d = min(size.width, size.height) / n
        val cx = size.width / 2.0f - d * n / 2.0f
        val cy = size.height / 2.0f - d * n / 2.0f
        val hoverNode = if (hover >= 0) hover else null
        // Hover wins while the pointer is over a cell, or whenever the board lacks focus.
        val hoverWins = hover >= 0 || !focused
        for (i in 0 until n * n) {
            val r = i / n
            val col = i % n
            val centre = Offset(cx + d * col + d / 2.0f, cy + d * r + d / 2.0f)
            // Nodes light up outward from the seal, ordered by their depth.
            val reveal = if (s.done && deepest > 0) {
                (solved.value * (deepest + 1) - a.depth[i]).coerceIn(0.0f, 1.0f)
            } else {
                solved.value
            }
            rotate(angles[i].value, centre) {
                drawLine(light, centre, centre + Offset(0.0f, -d * 0.4f), strokeWidth = d * 0.12f)
            }
            drawCircle(light.copy(alpha = 0.35f + 0.65f * reveal), d * 0.24f, centre)
            val selected = if (hoverWins) i == hoverNode else focused && i == focus
            if (selected) {
                drawCircle(light, d * 0.45f, centre, style = Stroke(2.dp.toPx()))
            }
        }
    }
}
