package com.dratetor.gen2.ui.document

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed

/**
 * Pointer handler for the pages: Ctrl-scroll (Cmd-scroll on macOS) zooms,
 * every other pointer event is left alone.
 */
fun pagesZoomHandler(
    zoomTo: (Float) -> Unit,
    live: FloatArray,
): PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass reaches this handler before the content below, so consuming here
            // keeps the content from scrolling.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Only Ctrl- or Meta-held scrolling zooms. Every other scroll passes
            // straight through to the content beneath.
            if (event.type != PointerEventType.Scroll) continue
            val held = event.keyboardModifiers
            val zooming = held.isCtrlPressed || held.isMetaPressed
            if (!zooming) continue
            // `scrollDelta` packs two floats; only the vertical component is
            // used. A negative vertical delta zooms in, a positive one zooms out.
            val vertical = event.changes.sumOf { it.scrollDelta.y.toDouble() }
            // A zero total, such as a purely horizontal scroll, leaves the zoom unchanged but is
            // still consumed.
            if (vertical != 0.0) {
                // live[0] is read on every event, so each step starts from the current zoom.
                zoomTo(if (vertical < 0) zoomIn(live[0]) else zoomOut(live[0]))
            }
            // Consume the zoom gesture so it does not also scroll the content.
            for (change in event.changes) change.consume()
        }
    }
}
