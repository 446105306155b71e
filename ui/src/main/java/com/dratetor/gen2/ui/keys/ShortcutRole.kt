/*
 * Kinds of shortcut control; FIELD ones get keys only when required.
 */
package com.dratetor.gen2.ui.keys

enum class ShortcutRole { BUTTON, TEXT, FIELD }
