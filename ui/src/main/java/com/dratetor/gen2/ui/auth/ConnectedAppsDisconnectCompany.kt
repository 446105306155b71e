/*
 * Disconnects a connection through the API, putting a success text in done or the failure text in
 * error.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun disconnectConnection(
    api: ConnectionsApi,
    connection: Connection,
    done: MutableState<String?>,
    version: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        api.disconnect(connection.pid)
        done.value = "${connection.app} is disconnected. Its next call will be refused."
        version.intValue++
    } catch (cause: CancellationException) {
        // Rethrown so cancellation reaches the coroutine instead of error, and version is then not
        // bumped.
        throw cause
    } catch (cause: Exception) {
        error.value = cause.message ?: "It could not be disconnected. Try again."
        version.intValue++
    } finally {
        // Clears busy on every outcome, cancellation included.
        busy.value = false
    }
}
