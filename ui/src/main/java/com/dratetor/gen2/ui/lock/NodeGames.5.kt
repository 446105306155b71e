/*
 * Draws a puzzle board on a Canvas that fills its space and lets the user drag nodes and hover
 * over them with a mouse. Pointer positions are divided by a fixed scale of 1000 into fractions
 * that go to the game's drag call, and a drag starts only when no group animation is in flight.
 * The drag and hover indexes and the solved glow are rebuilt whenever the edge set changes, and
 * the draw call reads all of them.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import com.dratetor.gen2.ui.theme.LocalAppTheme

@Composable
private fun UntangleBoard(game: UntangleGame) {
    val state = game.state
    val t = LocalAppTheme.current
    val page = t.tokens.bgDefault
    // Only the first part of the crossings pair is used, and it goes straight to the draw call.
    val (hit, _) = game.crossings
    // Pointer state for the drag and the hover, reset whenever the edges change.
    val dragging = remember(state.edges) { mutableIntStateOf(-1) }
    val hovering = remember(state.edges) { mutableIntStateOf(-1) }
    // Slow celebratory brightening once untangled (600ms).
    val solvedAnim = remember(state.edges) { Animatable(if (state.done) 1f else 0f) }
    LaunchedEffect(state.done) {
        // The value check stops the animation from restarting when it has already reached full
        // brightness.
        if (state.done && solvedAnim.value < 1f) {
            solvedAnim.animateTo(1f, tween(600, easing = LinearEasing))
        }
    }
    // Pad offsets are compared in these units, so the pick radius of 0.07 × 1000 is 70 units.
    val scale = 1000f
    Canvas(
        Modifier
            .fillMaxSize()
            .semantics {
                untangleSemantics(state, game, this)
            }
            .pointerInput(state.edges) {
                // Hit-test the nearest pad within the pad radius; a drag
                // carries the node under the finger.
                fun toF(o: Offset): Pair<Double, Double> =
                    (o.x.toDouble() / scale) to (o.y.toDouble() / scale)
                fun nearest(o: Offset): Int {
                    val px = o.x.toDouble(); val py = o.y.toDouble()
                    var bi = -1; var bd = Double.MAX_VALUE
                    for (i in game.pads.indices) {
                        val (fx, fy) = toF(game.pads[i])
                        val dx = fx * scale - px; val dy = fy * scale - py
                        val d = kotlin.math.sqrt(dx * dx + dy * dy)
                        // The first test is strict, so a pad at (100,100) and a touch at (150,150)
                        // are about 70.7 apart, and that pad is not picked.
                        if (d < scale * 0.07 && d < bd) { bi = i; bd = d }
                    }
                    if (bi >= 0) return bi
                    // Otherwise pick, among the bodies whose hull holds the
                    // point, the one whose farthest hull vertex is farthest.
                    var bestD = -1.0; var hit = -1
                    for (ni in game.bodies.indices) {
                        val (fx, fy) = toF(o)
                        if (!gdevInsideHull(game.bodies[ni], fx, fy)) continue
                        var far = -1.0
                        for (j in gdevConvexHull(game.bodies[ni])) {
                            val (bx, by) = toF(game.pads[game.bodies[ni][j]]); val ddx = bx * scale - px; val ddy = by * scale - py
                            val dd = kotlin.math.sqrt(ddx * ddx + ddy * ddy)
                            if (dd > far) far = dd
                        }
                        if (far > bestD) { bestD = far; hit = ni }
                    }
                    return hit
                }
                // Drag via raw events: grab a node only when no group
                // transform is in flight.
                awaitEachGesture {
                    // A press is seen even if another handler has already consumed it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val n = nearest(down.position)
                    // If nothing is hit or an animation is running, the gesture is ignored and
                    // dragging stays at -1.
                    if (n < 0 || game.anim.get() != null) return@awaitEachGesture
                    dragging.intValue = n
                    game.drag(n, toF(down.position).let { it.first }, toF(down.position).let { it.second })
                    while (true) {
                        val ev = awaitPointerEvent(PointerEventPass.Main)
                        // The gesture ends when the first finger's change is missing from the
                        // event or that finger is lifted.
                        val change = ev.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        var tracking = change
                        // This loop always breaks after one pass, so each event produces exactly
                        // one drag call.
                        while (true) {
                            val c = tracking
                            game.drag(n, toF(c.position).let { it.first }, toF(c.position).let { it.second })
                            // The event is consumed only once the pointer has moved more than 8
                            // units on either axis from the press, so small presses still reach
                            // other handlers.
                            if (kotlin.math.abs(c.position.x - down.position.x) > 8f || kotlin.math.abs(c.position.y - down.position.y) > 8f)
                                c.consume()
                            break
                        }
                    }
                    dragging.intValue = -1
                }
            }
            .pointerInput(state.edges) {
                // Mouse hover over a grabbable node (no button held).
                awaitPointerEventScope {
                    while (true) {
                        val ev = awaitPointerEvent()
                        // While a button is held, hovering keeps its last value.
                        if (ev.buttons.areAnyPressed) continue
                        // This takes the first pad within the radius, which may not be the nearest
                        // one, and falls back to -1 when there is no change or no pad in range.
                        hovering.intValue = ev.changes.firstOrNull()?.position?.let { p ->
                            game.pads.indexOfFirst { (it - p).getDistance() < scale * 0.07f }
                        } ?: -1
                    }
                }
            },
    ) {
        drawUntangleBoard(scale, state, solvedAnim, page, hit, dragging, hovering, this)
    }
}
