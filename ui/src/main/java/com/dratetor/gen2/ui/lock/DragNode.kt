/*
 * Turns one pointer press into a drag of an untangle node: pointer pixels are scaled into board
 * units, the pressed node follows the pointer until release, and the game then learns whether it
 * moved.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.roundToInt

internal suspend fun AwaitPointerEventScope.dragNode(v: Float, game: UntangleGame, dragged: MutableIntState) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Pixels per board unit; dividing a pointer position by u places it on the board, whose side
    // is v.
    val u = size.width / v
    if (game.state.done) return
    val i = untangleBoardNearest(game, down.position, u, 80f)
    if (i < 0) return
    down.consume()                              // only a real press on a node starts a drag
    val p0 = game.state.pts[i]
    // Keeps the node's offset from the finger so the node does not jump under the pointer.
    val grabX = p0[0] - down.position.x / u
    val grabY = p0[1] - down.position.y / u
    dragged.intValue = i
    var moved = false
    while (true) {
        val event = awaitPointerEvent()
        val c = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!c.pressed) break
        val tx = (c.position.x / u + grabX).coerceIn(40f, v - 40f).roundToInt()
        val ty = (c.position.y / u + grabY).coerceIn(40f, v - 40f).roundToInt()
        game.move(i, tx, ty)
        moved = true
        c.consume()
    }
    dragged.intValue = -1
    game.letGo(moved)
}
