@file:JvmName("LeaveGuardKt")

package com.dratetor.gen2.ui.guard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.platform.askBeforeUnload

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
        visible = guard.pending != null,
        title = DISCARD_TITLE,
        body = DISCARD_BODY,
        confirmText = "Discard",
        dismissText = "Keep editing",
        destructive = true,
        onConfirm = guard::discard,
        onDismiss = guard::keepEditing,
    )
}
