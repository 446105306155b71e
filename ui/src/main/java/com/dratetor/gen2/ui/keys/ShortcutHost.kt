package com.dratetor.gen2.ui.keys

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.platform.dealtBadgesHidden
import com.dratetor.gen2.ui.platform.hasFinePointer

/**
 * Routes keyboard shortcuts to the layers of controls registered on a
 * screen.
 *
 * [menuKeys] is this screen's share of the menu keys.
 */
class ShortcutHost(internal val menuKeys: Int) {
    /** Layers from outermost to innermost; the last one is [top]. */
    private val layers = mutableListOf<ShortcutLayer>()

    /** The active layer - the latest registered one. */
    internal var top by mutableStateOf<ShortcutLayer?>(null)
        private set

    /**
     * Whether keyboard assistance is on. Starts from whether the platform
     * has a fine pointer and turns on with the first key press.
     */
    internal var keyboard by mutableStateOf(hasFinePointer())

    /** Whether the platform hides the badges of dealt cards. */
    internal val dealtHidden = dealtBadgesHidden()

    /** The control that text is being typed into, if any. */
    private var typingIn by mutableStateOf<ShortcutControl?>(null)

    /** Until when digit shortcuts are held off after typing. */
    private var typingUntil = 0L

    /** Whether either Enter key is currently held. */
    var enterHeld = false
        internal set

    internal val typing: Boolean get() = typingIn != null

    internal fun focused(control: ShortcutControl, focused: Boolean) {
        // Losing focus clears typingIn only if it still points at this control, so a late blur
        // cannot undo another control's focus.
        if (focused) typingIn = control
        else if (typingIn === control) typingIn = null
    }

    /** Stops treating any control as typed into. */
    internal fun leaveTextBox() {
        typingIn = null
    }

    internal fun push(layer: ShortcutLayer) {
        layers += layer
        // The newest layer becomes top.
        top = layer
    }

    /** Drops [layer] from the stack; the last remaining layer becomes [top]. */
    internal fun pop(layer: ShortcutLayer) {
        layers.remove(layer)
        // top becomes null once no layers remain.
        top = layers.lastOrNull()
    }

    /** Resets the base layer at the start of a screen. */
    fun newScreen() {
        // With no layers there is nothing to reset.
        val base = layers.firstOrNull() ?: return
        base.reset()
    }

    /**
     * Handles a key before the focused control sees it: tracks Enter,
     * switches keyboard assistance on with the first key press, and
     * activates the control bound to a digit slot on the top layer.
     */
    internal fun onPreviewKey(event: KeyEvent, layer: ShortcutLayer): Boolean {
        when (event.key) {
            // This runs before the KeyDown filter, so the key release clears enterHeld.
            Key.Enter, Key.NumPadEnter -> enterHeld = event.type == KeyEventType.KeyDown
            else -> Unit
        }
        if (event.type != KeyEventType.KeyDown) return false
        // The first key press only switches assistance on; it passes through to the control and
        // fires no shortcut.
        if (!keyboard) {
            keyboard = true
            return false
        }
        // These keys end a run of typing.
        if (event.key == Key.Tab || event.key == Key.Enter || event.key == Key.Escape) typingUntil = 0
        if (event.isCtrlPressed || event.isAltPressed || event.isMetaPressed) return false
        if (typing) {
            // Typing holds off digit shortcuts for a short while.
            if (event.key !in NON_TYPING) typingUntil = nowMillis() + 600L
            return false
        }
        val slot = slotOf(event) ?: return false
        if (nowMillis() < typingUntil) return false
        if (layer !== top) return false
        // keys can hold controls that are no longer in controls, or that are disabled. Those are
        // skipped. The first control mapped to the slot wins.
        val control = layer.keys.entries.firstOrNull { it.value == slot }?.key ?: return false
        if (control !in layer.controls || !control.enabled) return false
        layer.fixed = true
        control.activate()
        return true
    }

    /**
     * Escape leaves a text box; ← / → page the top layer's pager, with
     * Shift to the first or last page.
     */
    internal fun onKey(event: KeyEvent, layer: ShortcutLayer, leaveTextBox: () -> Unit): Boolean {
        if (event.type != KeyEventType.KeyDown || event.isCtrlPressed || event.isAltPressed || event.isMetaPressed) return false
        if (event.key == Key.Escape) {
            // Escape leaves the text box and must not reach the screen
            // behind it.
            if (typing) {
                // This is the caller's leaveTextBox, which shadows the host's own.
                leaveTextBox()
                return true
            }
            return false
        }
        // While typing, arrows stay with the text box to move the caret.
        if (typing || layer !== top) return false
        val pager = layer.pager ?: return false
        when (event.key) {
            Key.DirectionLeft ->
                if (event.isShiftPressed) pager.first() else pager.previous()
            Key.DirectionRight ->
                if (event.isShiftPressed) pager.last() else pager.next()
            else -> return false
        }
        return true
    }

    private companion object {
        /** Keys that don't count as typing. */
        val NON_TYPING = setOf(Key.ShiftLeft, Key.ShiftRight, Key.Tab, Key.Escape, Key.Enter)

        /** Top-row digits give slots 0–9, shifted ones 10–19. */
        val DIGITS = listOf(
            Key.One, Key.Two, Key.Three, Key.Four, Key.Five,
            Key.Six, Key.Seven, Key.Eight, Key.Nine, Key.Zero,
        )
        val PAD = listOf(
            Key.NumPad1, Key.NumPad2, Key.NumPad3, Key.NumPad4, Key.NumPad5,
            Key.NumPad6, Key.NumPad7, Key.NumPad8, Key.NumPad9, Key.NumPad0,
        )

        fun slotOf(event: KeyEvent): Int? {
            val digit = DIGITS.indexOf(event.key)
            // Shift+3 gives 2 + 10 = 12, and Zero gives 9. The number pad gives only slots 0–9,
            // and none with Shift.
            if (digit >= 0) return digit + (if (event.isShiftPressed) 10 else 0)
            val pad = PAD.indexOf(event.key)
            return pad.takeIf { it >= 0 && !event.isShiftPressed }
        }
    }
}
