package com.dratetor.gen2.ui.keys

/** A button's place in a layer's SAVE/CANCEL group. */
enum class ShortcutAction { SAVE, CANCEL }
