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

// Row with earlier/later buttons around the period label; a custom period's label opens the date dialog.
@Composable
private fun PeriodNavigator(
    period: Period,
    phone: Boolean,
    onStep: (Int) -> Unit,
    onAsk: () -> Unit,
    modifier: Modifier,
) {
    val custom = period.unit == PeriodUnit.CUSTOM
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        TextButton(
            onClick = { onStep(-1) },
            modifier = Modifier.semantics {
                role = Role.Button
                contentDescription = "Earlier period"
                // On a custom period, stepping is announced as leaving that period rather than as
                // a fixed unit.
                stateDescription = if (period.unit == PeriodUnit.CUSTOM) "Pressing earlier leaves this custom period"
                else if (period.unit == PeriodUnit.DAY) "One day earlier" else "One ${period.unit.name.lowercase()} earlier"
            },
        ) { Text("‹") }
        Text(
            text = period.label,
            Modifier
                .then(if (phone) Modifier.weight(1f) else Modifier)
                .then(
                    if (custom) {
                        // Only a custom period's label is clickable; other labels stay plain text.
                        Modifier.clickable(
                            onClickLabel = "Change the dates",
                            onClick = onAsk,
                        )
                    } else {
                        Modifier
                    },
                ),
            color = if (custom) MaterialTheme.colorScheme.primary else Color.Unspecified,
            textDecoration = if (custom) TextDecoration.Underline else null,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
        )
        TextButton(
            onClick = { onStep(1) },
            modifier = Modifier.semantics {
                role = Role.Button
                contentDescription = "Later period"
                stateDescription = if (period.unit == PeriodUnit.CUSTOM) "Pressing later leaves this custom period"
                else if (period.unit == PeriodUnit.DAY) "One day later" else "One ${period.unit.name.lowercase()} later"
            },
        ) { Text("›") }
    }
}

// Dialog for typing a custom from/to range; apply only fires when the typed range has no problem.
@Composable
private fun CustomRangeDialog(
    initial: Period,
    max: DayBookSpan,
    onApply: (from: LocalDate, to: LocalDate) -> Unit,
    onCancel: () -> Unit,
) {
    // The remember calls take no key, so a later change to initial does not reset text the user
    // has already typed.
    val fromText = remember { mutableStateOf(initial.from.toString()) }
    val toText = remember { mutableStateOf(initial.to.toString()) }
    // These are re-parsed from the current text on every recomposition, so the problem message and
    // Apply state follow each keystroke.
    val fromDate = typedDay(fromText.value)
    val toDate = typedDay(toText.value)
    // The From field is checked before To, so only one message shows at a time. The range rules in
    // customProblem run only once both dates have parsed.
    val problem = when {
        fromDate == null -> "From: a date, yyyy-mm-dd."
        toDate == null -> "To: a date, yyyy-mm-dd."
        else -> customProblem(fromDate, toDate, max)
    }
    val apply = {
        if (problem == null) {
            // The problem is null only when both dates parsed, so neither value is null inside
            // this branch.
            onApply(fromDate!!, toDate!!)
        }
    }
    AppDialog(onDismiss = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Text(
                "Custom period",
                Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                "Pick dates within $max.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                value = fromText.value,
                onValueChange = { fromText.value = it },
                label = { Text("From") },
                isError = fromDate == null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = toText.value,
                onValueChange = { toText.value = it },
                label = { Text("To") },
                isError = toDate == null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            if (problem != null) {
                Text(
                    problem,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Row {
                TextButton(onClick = onCancel) { Text("Cancel") }
                // Apply is disabled while any problem exists, and the apply lambda checks the same
                // condition before calling onApply.
                TextButton(onClick = apply, enabled = problem == null) { Text("Apply") }
            }
        }
}
