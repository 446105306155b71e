/*
 * On disposal, drops the control from its layer, tells the host it lost focus, then bumps the
 * layer's version.
 */
package com.dratetor.gen2.ui.keys

import androidx.compose.runtime.DisposableEffectResult

internal class ControlOnDispose(
    private val layer: ShortcutLayer,
    private val control: ShortcutControl,
    private val host: ShortcutHost,
) : DisposableEffectResult {
    override fun dispose() {
        layer.controls.remove(control)
        host.focused(control, false)
        layer.changed()
    }
}
