package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.BoxHint
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.messages.fieldError
import kotlinx.serialization.json.JsonObject

// State helpers for the relationship and search pickers, the row-selection handler, and the
// composable pieces of the relationship picker's label, hint, value, error and trailing icons.
private fun setRelationshipDefaulted(
    defaulted: MutableState<Boolean>,
    value: Boolean,
) {
    defaulted.value = value
}

private fun isRelationshipHovered(hovered: State<Boolean>): Boolean =
    hovered.value

private fun relationshipWidth(
    width: MutableIntState,
): Int =
    width.intValue

private fun setRelationshipWidth(
    width: MutableIntState,
    value: Int,
) {
    width.intValue = value
}

private fun isSearchOpen(
    open: MutableState<Boolean>,
): Boolean =
    open.value

private fun setSearchOpen(
    open: MutableState<Boolean>,
    value: Boolean,
) {
    open.value = value
}

private fun searchDialogState(
    state: State<ListUiState>,
): ListUiState =
    state.value

private fun relationshipRowSelected(
    picker: PickerSpec?,
    onRow: ((JsonObject) -> Unit)?,
    change: State<(String, String) -> Unit>,
    typing: MutableState<String?>,
    expanded: MutableState<Boolean>,
    row: JsonObject,
) {
    // The row's pid becomes the id and its label is built from the picker's display fields; a
    // missing pid sends an empty id, and a null picker labels with no fields.
    val onChange = relationshipPickerChange(change)
    onChange.invoke(
        row.pid() ?: "",
        row.rowLabel(picker?.displayFields ?: emptyList()),
    )
    // Order matters: the change is reported first, then the row callback, then typed text is
    // dropped so the field shows the chosen label, and finally the dropdown closes.
    onRow?.invoke(row)
    setRelationshipTyping(typing, null)
    setRelationshipExpanded(
        expanded,
        false,
    )
}

private fun relationshipTypingChanged(
    typing: MutableState<String?>,
    expanded: MutableState<Boolean>,
    text: String,
) {
    // Any edit reopens the dropdown, even after it was closed by a selection.
    setRelationshipTyping(typing, text)
    setRelationshipExpanded(
        expanded,
        true,
    )
}

@Composable
private fun TextFieldLabelScope.relationshipPickerLabel(
    shownLabel: String,
) {
    Text(shownLabel)
}

@Composable
private fun relationshipPickerHint(
    text: String,
) {
    BoxHint(text)
}

@Composable
private fun relationshipPickerValueText(
    text: String,
) {
    Text(
        text = text,
        maxLines = 1,
        overflow = TextOverflow.Clip,
    )
}

@Composable
private fun relationshipPickerError(
    label: String,
    text: String,
) {
    // The error is both reported through ShownError and drawn under the field.
    ShownError(fieldError(label, text))
    Text(text)
}

private fun SemanticsPropertyReceiver.relationshipClearDescription(
    label: String,
) {
    contentDescription = "Clear $label"
}

private fun SemanticsPropertyReceiver.relationshipOpenDescription(
    label: String,
) {
    contentDescription = "Open $label"
}

@Composable
private fun relationshipPickerTrailing(
    value: String,
    change: State<(String, String) -> Unit>,
    label: String,
    focused: MutableState<Boolean>,
    hovered: State<Boolean>,
    typing: MutableState<String?>,
    expanded: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The clear button only shows for a non-empty value while focused or hovered.
        if (value.isNotEmpty() && (isRelationshipFocused(focused) || isRelationshipHovered(hovered))) {
            // Clearing sends an empty id and label and drops typed text, but leaves the dropdown's
            // open state as it is.
            val onClear = remember(change) {
                {
                    relationshipPickerChange(change)("", "")
                    setRelationshipTyping(typing, null)
                }
            }
            // Keyed on label so the spoken description follows a renamed field.
            val clearDescription = remember<SemanticsPropertyReceiver.() -> Unit>(label) {
                { relationshipClearDescription(label) }
            }
            IconButton(
                onClick = onClear,
                modifier = Modifier
                    .size(32.dp)
                    .semantics(properties = clearDescription),
            ) {
                // Null here because the button's semantics already carry the description; a second
                // one would be announced twice.
                Icon(Icons.Filled.Close, contentDescription = null)
            }
        }
        // The toggle reads the current expanded value on each click, so one remembered lambda
        // serves every recomposition.
        val onToggle = remember {
            { setRelationshipExpanded(expanded, !isRelationshipExpanded(expanded)) }
        }
        val openDescription = remember<SemanticsPropertyReceiver.() -> Unit>(label) {
            { relationshipOpenDescription(label) }
        }
        IconButton(
            onClick = onToggle,
            modifier = Modifier
                .size(32.dp)
                .semantics(properties = openDescription),
        ) {
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
        }
    }
}
