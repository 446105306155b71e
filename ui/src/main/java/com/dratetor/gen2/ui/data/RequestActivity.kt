package com.dratetor.gen2.ui.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Counts the HTTP calls currently awaiting their response. Observers watch [inFlight] to tell
 * whether a request is actually running.
 */
class RequestActivity {
    private val count = MutableStateFlow(0)
    val inFlight: StateFlow<Int> = count.asStateFlow()

    /** Runs [send] with the counter incremented, decrementing it again whether the call returns or throws. */
    suspend fun <T> track(send: suspend () -> T): T {
        // update applies atomically, so concurrent calls never lose a count.
        count.update { it + 1 }
        try {
            return send()
        } finally {
            // Runs on cancellation too, keeping the count balanced.
            count.update { it - 1 }
        }
    }
}
