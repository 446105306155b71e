/*
 * Turns pointer events on the dots board into hover updates and moves: each event's position
 * becomes an edge index, where a negative value means no edge, and that index drives hover, focus
 * or a play.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.dotsBoardPointerInput(
    v: Float,
    game: DotsGame,
    geo: DotsGeometry,
    hover: MutableIntState,
    focusRequester: FocusRequester,
    focus: MutableIntState,
) {
    // Runs until the enclosing coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        // Only the first pointer change is read.
        val p = event.changes.first().position
        val e = dotsBoardEdgeAt(geo, p, size.width / v)
        when (event.type) {
            PointerEventType.Move, PointerEventType.Enter -> setDotsBoardHover(hover, e)
            PointerEventType.Exit -> setDotsBoardHover(hover, -1)
            PointerEventType.Press -> {
                // runCatching stops a failed focus request from ending the loop; focus is
                // requested even when the press hits no edge.
                runCatching { focusRequester.requestFocus() }
                // Ход принимается только в очередь игрока 1.
                if (e >= 0 && game.state.turn == 1) {
                    setDotsBoardFocus(focus, e)
                    game.play(e, 1)
                }
            }
        }
    }
}
