package com.dratetor.gen2.ui.keys

import androidx.compose.ui.geometry.Rect

/** Settings of one control registered for keyboard shortcuts. */
class ShortcutControl {
    /** The control's current bounds. */
    internal var bounds: Rect? = null
    internal var role = ShortcutRole.BUTTON
    internal var required = false
    internal var enabled = true
    /**
     * SAVE or CANCEL place in the layer's group; null when the control belongs to neither.
     */
    internal var action: ShortcutAction? = null
    internal var fixedKey: Int? = null
    /** Runs when the control's shortcut is pressed. */
    internal var activate: () -> Unit = {}
    internal var textEntry = false
}
