/*
 * Deals keys, then freezes them after a second if any exist.
 */
package com.dratetor.gen2.ui.keys

import kotlinx.coroutines.delay

internal suspend fun fixAfterDelay(layer: ShortcutLayer) {
    layer.deal()
    delay(1000L)
    if (layer.keys.isNotEmpty()) layer.fixed = true
}
