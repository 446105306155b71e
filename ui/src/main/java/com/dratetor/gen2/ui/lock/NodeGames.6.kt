/*
 * Draws a square grid of points for a two-player game, coloured by owner, and turns taps, arrow
 * keys and Enter or Space into player-1 moves through game.play. Player 2's moves come from
 * DotsRules.choose after a pause, and are posted only if the state has not changed in the
 * meantime. Hover and keyboard focus are tracked as point indices, a ring marks the last move, and
 * the semantics text restates whose turn it is and each side's count.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
private fun DotsBoard(game: DotsGame) {
    val s = game.state
    val geo = game.geometry
    // Grid spacing in pixels, used both to place points and to map pointer positions back to them;
    // s.b of 0 gives 100 and 1 gives 250.
    val v = 100 + s.b * 150
    // Keyed on geo, so a new geometry resets hover and focus to -1 (no point) rather than keeping
    // an index from the old grid.
    var hover by remember(geo) { mutableIntStateOf(-1) }
    var focus by remember(geo) { mutableIntStateOf(-1) }    // keyboard focus
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val flash = remember { Animatable(0f) }

    // the computer answers after a short pause; longer on an empty board
    LaunchedEffect(s) {
        if (s.turn == 2) {
            val opening = s.owner.none { it != 0 }
            // A board with no owned point waits 700 ms; otherwise the wait is 420 ms when
            // game.again is set and 650 ms when it is not.
            val thinkMs = if (opening) 700L else if (game.again) 420L else 650L
            delay(thinkMs)
            // The equality check posts the move only against the state it was chosen for, and
            // skips it if the state was replaced during the delay.
            if (game.state == s) game.play(DotsRules.choose(geo, s), 2)
        }
    }
    LaunchedEffect(s.last, s.owner) {
        // Restarts from 0 on each new last move or ownership change and runs linearly to 2 over
        // 1800 ms; at 2 the ring is no longer drawn.
        if (s.last >= 0) { flash.snapTo(0f); flash.animateTo(2f, tween(1800, easing = LinearEasing)) }
    }

    // Unclaimed indices in ascending order; the arrow keys walk this list, so keyboard focus only
    // lands on open points.
    val free = s.owner.indices.filter { s.owner[it] == 0 }

    val canvasModifier = Modifier
        .fillMaxSize()
        .semantics {
            contentDescription =
                "Dots and Boxes board. ${if (s.turn == 1) "Your move. Claim a highlighted edge, or switch apps to leave the board and keep the claimed boxes." else "Computer's turn."} You hold ${s.owner.count { it == 1 }} boxes, it holds ${s.owner.count { it == 2 }}."
        }
        .focusRequester(focusRequester)
        .onFocusChanged { focused = it.isFocused }
        .focusable()
        .onKeyEvent { ev: KeyEvent ->
            if (ev.type != KeyEventType.KeyDown) return@onKeyEvent false
            if (free.isEmpty()) return@onKeyEvent false
            // idx is -1 when focus is unset or already claimed, so Right or Down then picks
            // free[0].
            val idx = free.indexOf(focus)
            when (ev.key) {
                Key.DirectionRight, Key.DirectionDown -> { focus = free[(idx + 1) % free.size]; true }
                // floorMod wraps backwards: with five free points and idx 0, Left selects free[4];
                // an unset focus goes to free[0].
                Key.DirectionLeft, Key.DirectionUp -> { focus = free[Math.floorMod(if (idx < 0) 0 else idx - 1, free.size)]; true }
                // The key is consumed even when the move is refused because it is not the player's
                // turn.
                Key.Enter, Key.Spacebar -> { if (s.turn == 1 && focus in free) game.play(focus, 1); true }
                else -> false
            }
        }
        .pointerInput(geo) {
            awaitPointerEventScope {
                while (true) {
                    val change = awaitPointerEvent().changes.firstOrNull() ?: continue
                    // grid point under the pointer, or -1 off the board
                    val col = (change.position.x / v).roundToInt()
                    val row = (change.position.y / v).roundToInt()
                    // Rounding picks the nearest point: with v = 100 and n = 4, a pointer at (140,
                    // 210) gives col 1, row 2 and index 9; anything rounding outside 0 until n
                    // gives -1.
                    val near = if (col in 0 until geo.n && row in 0 until geo.n) row * geo.n + col else -1
                    hover = near
                    if (near >= 0 && change.changedToDown()) {
                        focusRequester.requestFocus()
                        focus = near
                        // The pointer block restarts only when geo changes, so the captured s can
                        // be out of date; reading game.state checks turn and ownership as of this
                        // tap.
                        val current = game.state
                        if (current.turn == 1 && current.owner.getOrNull(near) == 0) game.play(near, 1)
                        change.consume()
                    }
                }
            }
        }

    Canvas(canvasModifier) {
        val n = geo.n
        val dotR = 6.5f
        val edgeColor = Color(0xFF3A2F26)
        for (k in s.owner.indices) {
            // Index k sits at column k % n and row k / n, so points are laid out row by row, v
            // pixels apart.
            val center = Offset(k % n * v, k / n * v)
            val fill = when (s.owner[k]) {
                1 -> Color(0xFF2E7BD6)
                2 -> Color(0xFFC0462B)
                else -> edgeColor
            }
            drawCircle(fill, radius = dotR, center = center)
            if (k == hover) drawCircle(edgeColor.copy(alpha = 0.4f), radius = dotR * 2f, center = center, style = Stroke(width = 2.5f))
            // The focus ring is drawn only while the canvas holds focus, at 2.6 times the dot
            // radius so it stays outside the hover ring.
            if (k == focus && focused) drawCircle(Color(0xFF2E7BD6), radius = dotR * 2.6f, center = center, style = Stroke(width = 2.5f))
            // the last move's ring fades out while flash runs from 0 to 2
            if (k == s.last && flash.value < 2f) drawCircle(
                fill.copy(alpha = 1f - flash.value / 2f),
                radius = dotR * (1f + flash.value * 2f),
                center = center,
                style = Stroke(width = 2f)
            )
        }
    }
}
