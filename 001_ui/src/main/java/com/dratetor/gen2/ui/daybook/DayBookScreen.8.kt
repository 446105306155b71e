package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption

/**
 * Renders the basis chips and the creator picker, handing the same restart callback to both
 * selection handlers.
 */
@Composable
private fun FlowRowScope.basisAndPersonFilters(
    people: List<DayBookPerson>,
    enteredState: DayBookViewModel,
    datedByState: DayBookViewModel,
    restart: () -> Unit,
    createdByState: DayBookViewModel,
) {
    // Dated-by: a basis filter; the ENTERED basis is offered only when
    // entered dates are available.
    Text("Dated by:", style = MaterialTheme.typography.bodyMedium)
    // Bases appear in enum declaration order, and ENTERED is the only one that can be hidden.
    DatedBy.entries
        .filter { it != DatedBy.ENTERED || isEntered(enteredState) }
        .forEach { basis ->
        FilterChip(
            selected = datedByOf(datedByState) == basis,
            onClick = { selectBasis(basis, restart, datedByState) },
            label = { basisLabel(basis) },
        )
    }

    // Created-by: a person or "Everyone", shown only when there are people.
    Spacer(Modifier.width(16.dp))
    if (people.isNotEmpty()) {
        val value = createdByOf(createdByState)
        // "Everyone" is always the first option and carries the empty value; people follow in list
        // order.
        SelectField(
            label = "Created By",
            value = value,
            options = listOf(SelectOption("", "Everyone")) +
                people.map { SelectOption(it.pid, it.name) },
            onValueChange = { selectCreatedBy(restart, createdByState, it) },
            modifier = Modifier.width(220.dp),
        )
    }
}

/** The tab chips — one chip per tab; selecting one restarts the load. */
@Composable
private fun FlowRowScope.tabChips(
    spec: DayBookSpec,
    tabState: DayBookViewModel,
    restart: () -> Unit,
) {
    // Selection is matched by label text, so two tabs with the same label would both show as
    // selected.
    spec.tabs.forEach { tab ->
        FilterChip(
            selected = tabLabelOf(tabState) == tab.label,
            onClick = {
                setTabLabel(tabState, tab.label)
                restart()
            },
            label = { Text(tab.label) },
        )
    }
}

/** The figure strip — each figure's label above its formatted value. */
@Composable
private fun FlowRowScope.figureStrip(
    shown: DayBookPage,
) {
    // One column per figure, in strip order; an empty strip renders nothing.
    shown.strip.forEach { figure ->
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = figure.label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = figureText(figure),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** The plural label of a kind. */
private fun pluralText(kind: String): CharSequence = plural(kind)

/**
 * Screen readers hear "Previous" followed by the period unit's label.
 */
private fun SemanticsPropertyReceiver.previousStepDescription(period: Period) {
    contentDescription = "Previous ${period.unit.label}"
}

private fun SemanticsPropertyReceiver.nextStepDescription(period: Period) {
    contentDescription = "Next ${period.unit.label}"
}

private fun onFromChanged(from: MutableState<String>, value: String) =
    setFromValue(from, value)

private fun onToChanged(to: MutableState<String>, value: String) =
    setToValue(to, value)
