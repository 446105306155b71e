package com.dratetor.gen2.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelPosition
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/* Shared vocabulary for the framework's grey field placeholder hints. */

/** Keeps the label always minimized so the placeholder hint doesn't vanish on
 *  focus (every hint is a format, not an instruction). */
val hintLabel: TextFieldLabelPosition = TextFieldLabelPosition.Attached(alwaysMinimize = true)

/** Grey format hint; a single line, clipped on overflow. */
@Composable
fun BoxHint(hint: String) {
    // softWrap off lays the hint out as one unbroken line, so a narrow field cuts it mid-text
    // rather than dropping words after a break.
    Text(
        text = hint,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
        overflow = TextOverflow.Clip, softWrap = false, maxLines = 1,
    )
}
