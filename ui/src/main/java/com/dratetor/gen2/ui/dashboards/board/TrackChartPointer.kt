package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType

/** Tracks the mouse across the plot, resolving it to a point index; leaving the plot clears it. */
suspend fun AwaitPointerEventScope.trackChartPointer(
    placed: FloatArray,
    data: ChartData,
    selected: MutableState<Int?>,
) {
    // Runs until the pointer-input coroutine is cancelled; it never returns.
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: continue
        // Touch and stylus are ignored; only the mouse changes the selection.
        if (change.type != PointerType.Mouse) continue
        val point = if (event.type == PointerEventType.Exit) null else pointAt(change.position.x, placed, data)
        selected.value = point
    }
}
