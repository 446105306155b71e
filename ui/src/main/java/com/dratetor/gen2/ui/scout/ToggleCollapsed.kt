/*
 * Forwards each call to ScoutViewModel.toggleCollapsed as a no-argument function object.
 */
package com.dratetor.gen2.ui.scout

private class ToggleCollapsed(private val receiver: ScoutViewModel): () -> Unit {
    override fun invoke() {
        receiver.toggleCollapsed()
    }
}
