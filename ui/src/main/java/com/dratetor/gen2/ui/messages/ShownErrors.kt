package com.dratetor.gen2.ui.messages

/**
 * The errors currently shown, one slot per scope that reported one — so
 * the screen can show them all at once instead of one at a time.
 */
class ShownErrors {
    /**
     * Insertion order keeps lines in reporting order, and distinct() shows repeated text once.
     */
    private val shown = linkedMapOf<Any, String>()

    fun lines(): List<String> = shown.values.distinct()

    internal fun show(key: Any, text: String) { shown[key] = text }

    internal fun hide(key: Any) { shown.remove(key) }
}
