/*
 * On disposal, tells the host the control no longer has focus, leaving layer lists untouched.
 */
package com.dratetor.gen2.ui.keys

import androidx.compose.runtime.DisposableEffectResult

internal class FocusOnDispose(
    private val host: ShortcutHost,
    private val control: ShortcutControl,
) : DisposableEffectResult {
    override fun dispose() = host.focused(control, false)
}
