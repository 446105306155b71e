/*
 * Maps pointer events on an n-by-n link board to a row-major cell index, updates hover on movement
 * and calls turn on presses, with the direction set by the mouse button.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

internal suspend fun AwaitPointerEventScope.linkBoardPointerInput(
    n: Int,
    turn: (Int, Int) -> Unit,
    hover: MutableIntState,
    focusRequester: FocusRequester,
) {
    while (true) {
        val event = awaitPointerEvent()
        val p = event.changes.first().position
        // The board is n*100 units wide, so with width 600 and n 3 the scale is 2, and x 250 gives
        // 125 units, which is column 1.
        val scale = size.width / (n * 100f)
        val i = ((p.x / scale) / 100).toInt()
        val j = ((p.y / scale) / 100).toInt()
        // Row-major, so column 1 and row 2 with n 3 give 7.
        val idx = if (i in 0 until n && j in 0 until n) j * n + i else -1

        when (event.type) {
            PointerEventType.Move, PointerEventType.Enter -> setLinkBoardHover(hover, idx)
            PointerEventType.Exit -> setLinkBoardHover(hover, -1)
            PointerEventType.Press -> if (idx >= 0) {
                runCatching { focusRequester.requestFocus() }
                // ПКМ — направление -1, иначе 1.
                turn(idx, if (event.buttons.isSecondaryPressed) -1 else 1)
                // Only presses on a cell are consumed.
                event.changes.forEach { it.consume() }
            }
        }
    }
}
