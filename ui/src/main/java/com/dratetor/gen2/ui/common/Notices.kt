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
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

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

val LocalNotices = staticCompositionLocalOf<Notices?> { null }

// Shows a small button in the bottom end corner once the content has scrolled
// past actionsBottom; tapping it animates the scroll back to the top.
@Composable
fun BoxScope.BackToTop(scroll: ScrollState, actionsBottom: Int) {
    // Lets the derived state read the latest actionsBottom without being rebuilt.
    val threshold by rememberUpdatedState(actionsBottom)
    // Derived so this recomposes only when visibility flips, not on every scrolled pixel.
    // Visibility needs strictly more than the threshold: at scroll 200 with actionsBottom 200 the
    // button stays hidden.
    val visible by remember(scroll) { derivedStateOf { scroll.value > threshold } }

    if (visible) {
        val scope = rememberCoroutineScope()
        val onClick: () -> Unit = remember(scope, scroll) {
            { scope.launch { scroll.animateScrollTo(0) } }
        }
        SmallFloatingActionButton(
            onClick = onClick,
            modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp),
        ) { Text("↑") }
    }
}
