package com.dratetor.gen2.ui.composite.lines

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationshipPicker
import com.dratetor.gen2.ui.crud.SearchPicker
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import com.dratetor.gen2.ui.crud.dateKindOf
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import kotlinx.serialization.json.JsonObject

// Draws one editable cell of a line, choosing a control by the column's kind and the row's state.
@Composable
private fun Cell(view: GridView, row: LineRow, index: Int, column: CompositeFieldSpec, modifier: Modifier) {
    val controller = view.controller
    val grid = view.grid
    val value = row.value(column.name)
    // A removed row stays visible but cannot be edited, the same as a read-only column or a
    // disabled view.
    val disabled = view.disabled || row.removed || column.readOnly
    val error = view.problems[cellPath(grid, row, column)]
    val cellName = "${column.label} line ${index + 1}"
    // Removed rows are struck through rather than hidden.
    val strike = if (row.removed) TextDecoration.LineThrough else null

    val relationship = column.relationship
    // Branch order matters: computed columns win over every control, and a column with options
    // becomes a select even if its control is CHECKBOX or a date.
    when {
        // Derived values computed from the row.
        column.compute != null -> FigureText(computedText(column, row, view.rule), strike, modifier, end = true)
        column.control == Control.REFERENCE && relationship != null -> {
            // Only the picked id is stored; the picker's second argument is ignored.
            val editCell: (String, String) -> Unit = { pid, _ -> controller.edit(cellPath(grid, row, column), pid) }
            // Picking a related record can also fill other fields through the controller.
            val pickRow: (JsonObject) -> Unit = { picked -> controller.populateFromRelationships(picked) }
            // A relationship with a search dialog gets the search picker; otherwise the inline picker.
            val dialog = relationship.search
            if (dialog != null) {
                SearchPicker(
                    spec = relationship,
                    dialog = dialog,
                    value = value,
                    label = row.labels[column.name],
                    onValueChange = editCell,
                    modifier = modifier,
                    enabled = !disabled,
                    error = error,
                    required = column.markedRequired,
                    fieldName = cellName,
                    onPick = pickRow,
                    dialogTitle = column.label,
                )
            } else {
                RelationshipPicker(
                    spec = relationship,
                    value = value,
                    label = row.labels[column.name],
                    onValueChange = editCell,
                    modifier = modifier,
                    enabled = !disabled,
                    error = error,
                    required = column.markedRequired,
                    fieldName = cellName,
                    onPick = pickRow,
                    pickTitle = column.label,
                )
            }
        }
        // A reference column without a relationship spec is read-only text. It shows the stored
        // label, or the raw value when no label is known.
        column.control == Control.REFERENCE -> {
            val shown = row.labels[column.name] ?: value
            FigureText(shown, strike, modifier)
        }
        isLabel(column) -> FigureText(labelText(column, value), strike, modifier, end = alignsRight(column))
        column.options.isNotEmpty() -> {
            // The blank entry lets a selection be cleared back to an empty value.
            val options = listOf(SelectOption("", "—")) +
                column.options.map { SelectOption(it.value, it.label) }
            SelectField(
                label = cellName,
                value = value,
                options = options,
                onValueChange = { selected -> controller.edit(cellPath(grid, row, column), selected) },
                modifier = modifier,
                enabled = !disabled,
                error = error,
                role = ShortcutRole.FIELD,
                required = column.markedRequired,
            )
        }
        column.control == Control.CHECKBOX -> {
            Row(
                modifier = modifier,
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Only the exact string "true" counts as checked. Unchecking stores an empty
                // string, not "false".
                Checkbox(
                    checked = value == "true",
                    onCheckedChange = { checked ->
                        controller.edit(cellPath(grid, row, column), if (checked) "true" else "")
                    },
                    enabled = !disabled,
                    modifier = Modifier.semantics { contentDescription = cellName },
                )
            }
        }
        // The !! below relies on dateKindOf returning the same non-null kind on its second call.
        column.control.dateKindOf() != null -> {
            DateField(
                label = cellName,
                value = value,
                onValueChange = { text -> controller.edit(cellPath(grid, row, column), text) },
                kind = column.control.dateKindOf()!!,
                modifier = modifier,
                enabled = !disabled,
                error = error,
                required = column.markedRequired,
                textStyle = MaterialTheme.typography.bodyMedium.copy(textDecoration = strike),
            )
        }
        else -> OutlinedTextField(
            value = value,
            onValueChange = { text -> if (!disabled) controller.edit(cellPath(grid, row, column), text) },
            enabled = !disabled,
            singleLine = true,
            isError = error != null,
            textStyle = MaterialTheme.typography.bodyMedium.copy(textDecoration = strike),
            keyboardOptions = KeyboardOptions(
                keyboardType = when (column.control) {
                    // The keyboard type is only an input hint; it does not reject non-numeric
                    // text.
                    Control.INTEGER -> KeyboardType.Number
                    Control.DECIMAL -> KeyboardType.Decimal
                    else -> KeyboardType.Text
                },
            ),
            supportingText = error?.let { { Text(it) } },
            placeholder = { Text(column.label) },
            modifier = modifier.semantics { contentDescription = cellName }.shortcut(
                role = ShortcutRole.FIELD,
                required = column.markedRequired,
                enabled = !disabled,
                inGrid = true,
            ),
        )
    }
}
