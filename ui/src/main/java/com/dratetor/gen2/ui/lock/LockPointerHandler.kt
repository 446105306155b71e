package com.dratetor.gen2.ui.lock

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer input handler that keeps awaiting pointer events forever
 * without acting on them.
 */
internal object LockPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Loops until the pointer input scope is cancelled; events are awaited but never
            // consumed here.
            while (true) {
                awaitPointerEvent()
            }
        }
    }
}
