/*
 * Key handler that passes each event to the host along with this layer; the host's callback clears
 * Compose focus, leaves the text box, then takes focus here.
 */
package com.dratetor.gen2.ui.keys

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.KeyEvent

internal class FocusKeyHandler(
    private val host: ShortcutHost,
    private val layer: ShortcutLayer,
    private val focusManager: FocusManager,
    private val takeFocus: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent) = host.onKey(event, layer) {
        focusManager.clearFocus()
        host.leaveTextBox()
        takeFocus()
    }
}
