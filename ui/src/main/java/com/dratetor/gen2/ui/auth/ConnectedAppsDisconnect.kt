/*
 * Disconnects an app from the company through the API and reports the outcome as a message paired
 * with an alert kind.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dratetor.gen2.ui.composite.AlertKind
import java.util.concurrent.CancellationException

suspend fun disconnectCompany(
    api: ConnectionsApi,
    connection: Connection,
    message: MutableState<Pair<String, AlertKind>?>,
    busy: MutableState<Boolean>,
    version: MutableIntState
) {
    val result = try {
        api.disconnectCompany(connection.pid)
        "${connection.app} can no longer reach this company as them." to AlertKind.SUCCESS
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so it never shows as an error, and the finally block still
        // runs.
        throw cause
    } catch (cause: Exception) {
        (cause.message ?: "It could not be disconnected. Try again.") to AlertKind.ERROR
    } finally {
        busy.value = false
        version.intValue++
    }
    // Set only after a completed or failed call, so a cancelled call leaves the message unchanged.
    message.value = result
}
