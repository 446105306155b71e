/*
 * Wraps a removal callback as a DisposableEffectResult, so Compose runs it on disposal.
 */
package com.dratetor.gen2.ui.scout

import androidx.compose.runtime.DisposableEffectResult

private class OnDisposeResult(private val removal: () -> Unit): DisposableEffectResult {
    override fun dispose() {
        removal()
    }
}
