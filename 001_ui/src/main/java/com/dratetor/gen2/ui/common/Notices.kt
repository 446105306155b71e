package com.dratetor.gen2.ui.common

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Non-blocking, short snackbar notices ([show] is safe off the main thread).
 * Messages are queued and shown one after another by [Host].
 */
class Notices {
    private val queue = Channel<String>(Channel.BUFFERED)

    /**
     * trySend never suspends; once the buffer is full, the message is dropped and the failure
     * ignored.
     */
    fun show(message: String) { queue.trySend(message) }

    @Composable
    fun Host(modifier: Modifier = Modifier) {
        val snackbarHostState = remember { SnackbarHostState() }
        LaunchedEffect(this) {
            // showSnackbar suspends until dismissed, so the next message waits; each message goes
            // to only one collecting Host.
            queue.receiveAsFlow().collect { msg ->
                snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Short)
            }
        }
        SnackbarHost(snackbarHostState, modifier)
    }
}
