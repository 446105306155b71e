/*
 * Lays out the custom-period dialog: a heading, a hint naming the allowed span, From and To
 * fields, an optional problem line, and Cancel and Apply buttons. Each field writes its raw text
 * into a state, and the parsed dates decide whether that field shows the error style. Dismissing
 * and Cancel end through the same onCancel, and Apply is enabled only while no problem is
 * reported.
 */
package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.typedDay
import kotlinx.datetime.LocalDate

// Dialog for typing a custom from/to range; apply only fires when the typed range has no problem.
@Composable
private fun CustomRangeDialog(
    initial: Period,
    max: DayBookSpan,
    onApply: (from: LocalDate, to: LocalDate) -> Unit,
    onCancel: () -> Unit,
) {
    // Turning off the platform default width lets the dialog's content choose its own width; the
    // dialog's dismiss callback is onCancel, the same one the Cancel button uses.
    AppDialog(onDismiss = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The heading semantics let accessibility services announce the title as a heading.
            Text(
                "Custom period",
                Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleLarge,
            )
            // The span is written into the hint through DayBookSpan's string form.
            Text(
                "Pick dates within $max.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Typing only updates fromText. The field turns to its error style whenever that text
            // gives no parsed From date.
            OutlinedTextField(
                value = fromText.value,
                onValueChange = { fromText.value = it },
                label = { Text("From") },
                isError = fromDate == null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Follows the same rule as From, judged on toDate.
            OutlinedTextField(
                value = toText.value,
                onValueChange = { toText.value = it },
                label = { Text("To") },
                isError = toDate == null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Without a problem, no line is drawn here.
            if (problem != null) {
                Text(
                    problem,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Cancel comes first and calls onCancel with no check.
            Row {
                TextButton(onClick = onCancel) { Text("Cancel") }
                // Apply is disabled while any problem exists, and the apply lambda checks the same
                // condition before calling onApply.
                TextButton(onClick = apply, enabled = problem == null) { Text("Apply") }
            }
        }
}
