package com.dratetor.gen2.ui.composite.lines

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeFormController
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rowLabel
import com.dratetor.gen2.ui.format.MoneyRule
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.menu.ShellIcons
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.messages.fieldError
import kotlinx.serialization.json.JsonObject

/** Strike button: shows undo for a removed line and minus otherwise. */
@Composable
private fun strikeButton(view: GridView, a11y: String, onStrike: () -> Unit, row: LineRow) =
    IconButton(
        onClick = onStrike,
        modifier = Modifier.semantics { contentDescription = a11y }
            .shortcut(onStrike, enabled = !view.disabled),
        enabled = !view.disabled,
    ) {
        // The button already carries the accessible label, so the icon has none and is not
        // announced twice.
        Icon(
            imageVector = if (row.removed) ShellIcons.undo else ShellIcons.minus,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

/** Clears the cell when the picker's id is emptied; the label is not used. */
private fun onPickerValue(
    controller: CompositeFormController,
    grid: NodeSpec,
    row: LineRow,
    col: CompositeFieldSpec,
    id: String,
    label: String,
) {
    // A non-empty id is deliberately ignored here, because the row-value overload stores the
    // picked value.
    if (id.isEmpty()) controller.onCell(grid, row.key, col, "")
}

/** Stores a picked row's id, its label (or null when empty) and the row itself in the cell. */
private fun onPickerValue(
    controller: CompositeFormController,
    grid: NodeSpec,
    row: LineRow,
    col: CompositeFieldSpec,
    relationship: RelationshipSpec,
    rowValue: JsonObject,
) {
    controller.onCell(
        grid = grid,
        rowKey = row.key,
        col = col,
        value = rowValue.pid() ?: "",
        label = rowValue.rowLabel(relationship.displayFields).ifEmpty { null },
        row = rowValue,
    )
}

/**
 * Unlike onTextChangeIfEnabled, this passes edits through even when the grid is disabled.
 */
private fun onTextChange(
    controller: CompositeFormController,
    grid: NodeSpec,
    row: LineRow,
    col: CompositeFieldSpec,
    value: String,
) = controller.onCell(grid, row.key, col, value)

private fun onToggleChange(
    controller: CompositeFormController,
    grid: NodeSpec,
    row: LineRow,
    col: CompositeFieldSpec,
    checked: Boolean,
) = controller.onCell(grid, row.key, col, checked.toString())

/** Shows the field's error for this value, then the value itself. */
@Composable
private fun errorText(errKey: String, message: String) {
    ShownError(fieldError(errKey, message))
    Text(message)
}

/** Column header label on one clipped line. */
@Composable
private fun columnLabel(col: CompositeFieldSpec) =
    Text(col.label, maxLines = 1, overflow = TextOverflow.Clip)

/** Text edits are dropped while the cell is inert. */
private fun onTextChangeIfEnabled(
    disabled: Boolean,
    controller: CompositeFormController,
    grid: NodeSpec,
    row: LineRow,
    col: CompositeFieldSpec,
    value: String,
) {
    if (!disabled) controller.onCell(grid, row.key, col, value)
}

/** Footer totals, each as its label followed by the bold formatted value. */
@Composable
private fun FlowRowScope.footItems(spec: LinesSpec, footTotals: Map<String, String>, moneyRule: MoneyRule) =
    spec.totals.forEach { t ->
        val total = footTotals[t.targetPath].orEmpty()
        // A per-total rule takes precedence, so one total can be formatted differently from the
        // grid's shared money rule.
        val levelRule = t.rule ?: moneyRule
        val shown = footText(total, levelRule)
        Text(
            buildAnnotatedString {
                append("${t.label}: ")
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(shown) }
            },
            modifier = Modifier.semantics { contentDescription = "${t.label} $shown" },
            style = MaterialTheme.typography.bodyMedium,
        )
    }
