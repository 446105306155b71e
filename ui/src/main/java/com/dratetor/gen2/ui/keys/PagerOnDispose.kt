/*
 * Clears the layer's pager on disposal, unless another pager has replaced this one since.
 */
package com.dratetor.gen2.ui.keys

import androidx.compose.runtime.DisposableEffectResult

internal class PagerOnDispose(
    private val layer: ShortcutLayer,
    private val proxy: Pager,
) : DisposableEffectResult {
    override fun dispose() { if (layer.pager === proxy) layer.pager = null }
}
