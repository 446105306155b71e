/*
 * On disposal, hands this layer to the host's pop method.
 */
package com.dratetor.gen2.ui.keys

import androidx.compose.runtime.DisposableEffectResult

internal class PopOnDispose(
    private val host: ShortcutHost,
    private val layer: ShortcutLayer,
) : DisposableEffectResult {
    override fun dispose() = host.pop(layer)
}
