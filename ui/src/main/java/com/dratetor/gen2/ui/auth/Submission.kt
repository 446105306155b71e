package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dratetor.gen2.ui.data.ServerException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Busy/error state machine for one form action, running its work on the given scope.
 * A submit always clears its own prior error/notice instead of each call-site doing it by hand.
 */
@Stable
class Submission internal constructor(private val scope: CoroutineScope) {
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    /**
     * Runs [action] on the scope. A ServerException surfaces as [error]; anything else
     * as a generic message. [onFailure] runs first and may return true to take over the
     * failure and skip the default. A submit already in flight is ignored so a second
     * tap can't race the first.
     */
    fun run(onFailure: (ServerException) -> Boolean = { false }, action: suspend () -> Unit) {
        if (busy) return
        error = null
        notice = null
        // Set synchronously before launching, so a second call arriving first returns at the busy
        // check.
        busy = true
        scope.launch {
            try {
                action()
            } catch (e: ServerException) {
                if (!onFailure(e)) error = e.message ?: "Something went wrong. Try again."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "Something went wrong. Try again."
            } finally {
                busy = false
            }
        }
    }
}
