/*
 * Keeps hover set to the node that untangleBoardNearest picks for each pointer enter or move, and
 * to -1 on exit; the loop never returns on its own.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.trackHover(v: Float, game: UntangleGame, hover: MutableIntState) {
    while (true) {
        val event = awaitPointerEvent()
        when (event.type) {
            // size.width / v converts pixels to board units, as in dragNode.
            PointerEventType.Move, PointerEventType.Enter ->
                hover.intValue = untangleBoardNearest(game, event.changes.first().position, size.width / v, 60f)
            PointerEventType.Exit -> hover.intValue = -1
            else -> {}
        }
    }
}
