package com.dratetor.gen2.ui.keys

/** Carries a screen's share of the menu keys. */
data class ShortcutKeys(val menuKeys: Int)
