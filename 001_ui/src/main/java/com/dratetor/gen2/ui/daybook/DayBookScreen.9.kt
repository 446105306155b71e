package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.shortcut
import kotlinx.datetime.LocalDate

// Surface of the custom period dialog: the from and to date boxes, the
// range hint or validation message, and the cancel and apply buttons.
@Composable
private fun CustomRangeContent(
    problem: String?,
    max: DayBookSpan,
    fromDate: LocalDate?,
    toDate: LocalDate?,
    fromState: MutableState<String>,
    toState: MutableState<String>,
    onCancel: () -> Unit,
    onApply: () -> Unit,
) {
    // Width stays between 280 and 400 dp, and the dialog defaults give the standard dialog look.
    Surface(
        modifier = Modifier
            .padding(8.dp)
            .widthIn(min = 280.dp, max = 400.dp),
        shape = AlertDialogDefaults.shape,
        color = AlertDialogDefaults.containerColor,
        tonalElevation = AlertDialogDefaults.TonalElevation,
    ) {
        // Scrolling keeps the buttons reachable when the dialog is taller than the screen; the
        // padding comes after, so it scrolls with the content.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Custom period",
                modifier = Modifier.padding(horizontal = 20.dp),
                style = MaterialTheme.typography.headlineSmall,
            )
            // The boxes edit the raw strings in the states; the parsed fromDate and toDate arrive
            // as separate parameters.
            DateBox("From", fromState.value) { fromState.value = it }
            DateBox("To", toState.value) { toState.value = it }
            // One line holds either the validation message or, when there is none, the limit hint
            // built from max.label.
            Text(
                text = problem ?: "At most ${max.label} at once.",
                modifier = Modifier.padding(horizontal = 20.dp),
                // Only flag the problem as an error once both dates parse.
                color = if (problem != null && fromDate != null && toDate != null) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // Cancel is never disabled and also answers the cancel shortcut.
                TextButton(onClick = onCancel, modifier = Modifier.shortcut(onCancel, action = ShortcutAction.CANCEL)) { Text("Cancel") }
                // Both the button and its shortcut are gated on problem == null, so a key press
                // cannot apply a range the button would refuse.
                Button(onClick = onApply, modifier = Modifier.shortcut(onApply, enabled = problem == null), enabled = problem == null) { Text("Apply") }
            }
        }
    }
}
