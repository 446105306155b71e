package com.dratetor.gen2.ui.guard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Decides whether leaving the current screen should stop and ask about unsaved changes.
 *
 * Guarding is opt-in: a screen asks the guard to watch its own edits ([GuardEdits]);
 * a screen that never does is never interrupted.
 */
class LeaveGuard {

    /**
     * Not a data class, so removal is by identity: two registrations with equal lambdas stay
     * separate entries.
     */
    private class Form(val edited: () -> Boolean, val discard: () -> Unit)

    private val forms = mutableListOf<Form>()

    /** The action waiting on a confirmation, or null when nothing is being asked about. */
    var pending: (() -> Unit)? by mutableStateOf(null)
        private set

    private var onKeep: (() -> Unit)? = null

    /**
     * Registers a form whose edits are still held above it. [discard] throws them away;
     * it is called for every registered form when the user confirms discarding.
     * Returns a function that unregisters the form.
     */
    fun register(edited: () -> Boolean, discard: () -> Unit): () -> Unit {
        val form = Form(edited, discard)
        forms += form
        return { forms -= form }
    }

    /** True when any registered form holds unsaved edits. */
    fun anyEdited(): Boolean = forms.any { it.edited() }

    /** Runs [proceed], asking first about whatever has been edited and not saved. */
    fun guard(keep: () -> Unit = {}, proceed: () -> Unit) {
        if (anyEdited()) {
            // A second call while one is pending replaces both the earlier action and its keep
            // action.
            pending = proceed
            onKeep = keep
        } else {
            proceed()
        }
    }

    /** Throws the edits away and finishes the leaving. */
    fun discard() {
        // With nothing pending this does nothing, so a repeated confirm cannot run the action
        // twice.
        val proceed = pending ?: return
        // Cleared before proceed runs, so proceed may call guard again without its new request
        // being wiped.
        pending = null
        onKeep = null
        // Iterates a copy, so a discard that registers or unregisters a form does not change the
        // list mid-loop.
        forms.toList().forEach { it.discard() }
        proceed()
    }

    /** Cancels the pending leaving and runs the caller's keep action, if any. */
    fun keepEditing() {
        pending = null
        onKeep?.invoke()
        onKeep = null
    }
}
