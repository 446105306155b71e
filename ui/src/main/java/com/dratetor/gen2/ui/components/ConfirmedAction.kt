package com.dratetor.gen2.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dratetor.gen2.ui.auth.ConfirmItIsYou
import com.dratetor.gen2.ui.auth.needsConfirmation
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.data.ServerException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs an action against the server. If the server asks for a fresh "It is you" confirmation,
 * it shows the confirmation prompt and, once confirmed, runs the action again. */
class ConfirmedAction(private val scope: CoroutineScope) {
    /**
     * Holds the reason text and a retry that re-runs attempt with the same arguments; null means
     * no prompt.
     */
    var pending by mutableStateOf<Pair<String, () -> Unit>?>(null)   // why + retry
    var error by mutableStateOf<String?>(null)
    var done by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)

    fun attempt(why: String, success: String, run: suspend () -> Unit) {
        // Clears the previous outcome first so an old error or success never shows beside a new
        // attempt.
        error = null; done = null; busy = true
        scope.launch {
            // pending is cleared only on success, so a retry that succeeds also removes the
            // prompt.
            try { run(); pending = null; done = success }
            catch (e: ServerException) {
                // The retry goes back through attempt, so it resets state and may prompt again.
                if (needsConfirmation(e)) pending = why to { attempt(why, success, run) }
                else error = e.message ?: "That could not be done."
            } finally { busy = false }
        }
    }

    @Composable
    fun Panel() {
        // The trailing callback only clears pending; nothing is retried.
        pending?.let { (why, again) -> ConfirmItIsYou(why, again) { pending = null } }
        error?.let { Alert(it, AlertKind.ERROR) }
        done?.let { Alert(it, AlertKind.SUCCESS) }
    }
}
