package com.dratetor.gen2.ui.crud

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

/**
 * Step a row to its [to]'th record in [trail].
 * On success the trail position is recorded under [trailKey] and [onStep] gets the record's PID. A miss (no record at that slot)
 * or an exception other than cancellation sets [failed]. [stepping] is cleared once the step is done, whatever the outcome.
 */
internal suspend fun stepRow(
    trail: RowTrail,
    to: Int,
    trails: RowTrails,
    trailKey: String,
    onStep: (String) -> Unit,
    failed: MutableState<Boolean>,
    stepping: MutableState<Boolean>,
) {
    try {
        val pid = trail.at(to)
        if (pid == null) {
            // No record at the step target: flag the failure instead of silently doing nothing.
            failed.value = true
        } else {
            // Stored before onStep runs, so if the callback throws, the position stays recorded
            // and failed is still set.
            trails.put(trailKey, TrailPosition(trail, to, pid))
            onStep(pid)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        failed.value = true
    } finally {
        // Runs after success, a miss or an exception, so stepping is always reset.
        stepping.value = false
    }
}
