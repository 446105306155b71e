package com.dratetor.gen2.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.data.RequestActivity
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

// Show only after a request survives the delay (fast loads stay invisible,
// no flicker); linger briefly so the bar doesn't strobe back to back.
private const val SHOW_AFTER_MS = 250L
private const val LINGER_MS = 200L

// Alpha of the primary color blended into the track.
private const val TRACK_ALPHA = 0.3F

/** Indeterminate top progress bar, globally driven by [RequestActivity];
 *  [now] shows it instantly. */
@Composable
fun LoadingBar(modifier: Modifier = Modifier, now: Boolean = false) {
    val activity = koinInject<RequestActivity>()
    val inFlight by activity.inFlight.collectAsStateWithLifecycle()
    val busy = now || inFlight > 0
    // Starts shown when now is set, so the bar appears on the first frame without waiting.
    var shown by remember { mutableStateOf(now) }
    // Restarts whenever busy flips and cancels the pending delay. A request that ends within 250
    // ms never shows the bar, and one starting during the 200 ms linger keeps it up.
    LaunchedEffect(busy) {
        if (busy) {
            if (!now) delay(SHOW_AFTER_MS)
            shown = true
        } else {
            delay(LINGER_MS)
            shown = false
        }
    }
    // Hidden emits nothing, so the bar takes no layout space.
    if (!shown) return
    val color = MaterialTheme.colorScheme.primary
    LinearProgressIndicator(
        modifier = modifier.fillMaxWidth().height(4.dp).semantics { contentDescription = "Loading" },
        color = color,
        // Blend the faded primary over the theme background for an opaque rail.
        trackColor = color.copy(alpha = TRACK_ALPHA)
            .compositeOver(MaterialTheme.colorScheme.background),
        gapSize = 0.dp,
    )
}
