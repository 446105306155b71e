package com.dratetor.gen2.ui.scout

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Runs [submit] on an Enter key-down and returns whether it did,
 * so the keystroke counts as consumed.
 */
internal class EnterKeyHandler(private val submit: () -> Unit): (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so the key-up is not consumed and one press submits once, not
        // twice.
        val enter = (event.key == Key.Enter || event.key == Key.NumPadEnter)
                && event.type == KeyEventType.KeyDown
        if (enter) submit()
        return enter
    }
}
