/*
 * Key-event function that forwards each preview event, with its layer, to the host's handler.
 */
package com.dratetor.gen2.ui.keys

import androidx.compose.ui.input.key.KeyEvent

internal class PreviewKeyHandler(
    private val host: ShortcutHost,
    private val layer: ShortcutLayer,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent) = host.onPreviewKey(event, layer)
}
