/*
 * Shared window state: the frame, a visibility flag and two callback lists; returned() sets
 * visible and notifies listeners, and wouldLoseWork() polls the close checks.
 */
package com.dratetor.gen2.ui.platform

import java.awt.Frame

object DesktopWindow {
    @Volatile var frame: Frame? = null
    @Volatile var visible: Boolean = true

    fun returned() {
        visible = true
        // Iterates over a copy, so a listener may add or remove listeners without disturbing this
        // loop.
        visibleListeners.toList().forEach { it() }
    }

    internal val closeQuestions = mutableListOf<() -> Boolean>()
    internal val visibleListeners = mutableListOf<() -> Unit>()

    fun wouldLoseWork() = closeQuestions.any { it() }
}
