/*
 * On disposal, runs the optional stop callback; a null callback does nothing.
 */
package com.dratetor.gen2.ui.keys

import androidx.compose.runtime.DisposableEffectResult

internal class StopOnDispose(
    private val stop: (() -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() { stop?.invoke() }
}
