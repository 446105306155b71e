/*
 * Checks how ShortcutLayer deals digit keys to its controls and how ShortcutHost routes a key
 * press to them. Controls are added to layer.controls first, deal() assigns the keys, and keys
 * then maps each control to its digit.
 */
package com.dratetor.gen2.ui.keys

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class ShortcutLayerTest {
    /**
     * Makes a 40 by 40 control at the given corner, then lets block set its action, role, key or
     * handler.
     */
    private fun control(left: Float, top: Float, block: ShortcutControl.() -> Unit = {}) =
        ShortcutControl().apply { bounds = Rect(left, top, left + 40f, top + 40f); block() }

    @Test
    fun saveAndCancelTakeTheirSlotsAndTheRestFollowReadingOrder() {
        val layer = ShortcutLayer(ShortcutHost(menuKeys = 2))
        val below = control(0f, 100f)
        val right = control(50f, 5f)
        val left = control(0f, 0f)
        val save = control(200f, 200f) { action = ShortcutAction.SAVE }
        val cancel = control(100f, 200f) { action = ShortcutAction.CANCEL }
        val optionalField = control(0f, 300f) { role = ShortcutRole.FIELD }
        val fixed = control(0f, 400f) { fixedKey = 1 }
        layer.controls += listOf(below, right, left, save, cancel, optionalField, fixed)
        layer.deal()
        // The FIELD control gets no key; the unmarked controls are numbered from 4 in position
        // order after the fixed, save and cancel slots.
        assertEquals(mapOf(fixed to 0, save to 2, cancel to 3, left to 4, right to 5, below to 6), layer.keys)
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun aDisabledControlIgnoresItsDigit() {
        val host = ShortcutHost(menuKeys = 2).apply { keyboard = true }
        val layer = ShortcutLayer(host).also(host::push)
        var sent = false
        val send = control(0f, 0f) { action = ShortcutAction.SAVE; enabled = false; activate = { sent = true } }
        layer.controls += send
        layer.deal()
        // The press returns false, so the key is not consumed, and the disabled control's activate
        // never runs.
        assertFalse(host.onPreviewKey(KeyEvent(Key.Three, KeyEventType.KeyDown), layer))
        assertFalse(sent)
    }
}
