package com.dratetor.gen2.ui.document

import androidx.compose.runtime.MutableState
import com.dratetor.gen2.ui.common.Notices
import java.util.concurrent.CancellationException

/**
 * Runs an action that can report back to the viewer, and makes sure the pane
 * gets its busy flag cleared however the action ends.
 *
 * A message returned by the action is shown as it is. A failure shows its own
 * message, or a general one when it has none. Cancellation is re-thrown rather
 * than reported.
 */
suspend fun runHandOff(
    work: suspend () -> String?,
    notices: Notices,
    busy: MutableState<Boolean>,
) {
    try {
        work()?.let { notices.show(it) }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Throwable) {
        val detail = failure.message
        notices.show(if (detail.isNullOrBlank()) "That could not be done." else detail)
    } finally {
        // This runs on cancellation too, so the pane is never left busy.
        busy.value = false
    }
}
