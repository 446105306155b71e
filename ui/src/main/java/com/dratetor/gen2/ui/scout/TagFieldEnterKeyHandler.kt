package com.dratetor.gen2.ui.scout

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Fires [add] when Enter (or the numpad Enter) goes down on a tag field's input.
 * Returns true when the key was handled, false to let the event continue.
 */
internal class TagFieldEnterKeyHandler(private val add: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val isEnter = event.key == Key.Enter || event.key == Key.NumPadEnter
        // Only key-down triggers add, so one Enter press adds once; its key-up returns false like
        // any other key.
        return if (isEnter && event.type == KeyEventType.KeyDown) {
            add()
            true
        } else {
            false
        }
    }
}
