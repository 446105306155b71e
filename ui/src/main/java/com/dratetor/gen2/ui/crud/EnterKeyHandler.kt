/*
 * Turns an Enter or numpad Enter key press into a call to the supplied add action.
 */
package com.dratetor.gen2.ui.crud

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class EnterKeyHandler(private val add: () -> Unit) : (KeyEvent) -> Boolean {
    /**
     * Key-up events are ignored; true reports the event handled, false lets other handlers see it.
     */
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
            add(); true
        } else false
}
