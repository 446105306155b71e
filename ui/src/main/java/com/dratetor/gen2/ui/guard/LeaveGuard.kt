package com.dratetor.gen2.ui.guard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.platform.askBeforeUnload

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
    var pending: (() -> Unit)? by mutableStateOf<(() -> Unit)?>(null)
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

/** No guard by default, so a screen never has to know whether one is present. */
val LocalLeaveGuard = staticCompositionLocalOf<LeaveGuard?> { null }

const val DISCARD_TITLE = "Discard unsaved changes?"
const val DISCARD_BODY = "The changes on this screen have not been saved and will be lost."

/**
 * Registers this screen's edits with the enclosing [LeaveGuard] for as long as it is
 * in the composition. With no guard above, this does nothing.
 */
@Composable
fun GuardEdits(edited: () -> Boolean, discard: () -> Unit) {
    val guard = LocalLeaveGuard.current ?: return
    // Read through state so the registered lambdas always call the latest edited and discard
    // without re-registering on each recomposition.
    val isEdited by rememberUpdatedState(edited)
    val onDiscard by rememberUpdatedState(discard)
    // Keyed on the guard only: a new guard unregisters from the old one and registers with the new
    // one.
    DisposableEffect(guard) {
        val unregister = guard.register(
            edited = { isEdited() },
            discard = { onDiscard() },
        )
        onDispose(unregister)
    }
}

/**
 * The confirmation itself. While in the composition it registers [askBeforeUnload]
 * against the guard's edits, and shows the dialog while something is being asked about.
 */
@Composable
fun LeaveGuardDialog(guard: LeaveGuard) {
    DisposableEffect(guard) {
        // Passes the function rather than its current result, so edits made after registration are
        // still seen.
        val unregister = askBeforeUnload(guard::anyEdited)
        onDispose(unregister)
    }
    ConfirmDialog(
        open = guard.pending != null,
        title = DISCARD_TITLE,
        body = DISCARD_BODY,
        confirmLabel = "Discard",
        cancelLabel = "Keep editing",
        destructive = true,
        onConfirm = guard::discard,
        onDismiss = guard::keepEditing,
    )
}
