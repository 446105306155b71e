package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dratetor.gen2.ui.common.MENU_ROW
import com.dratetor.gen2.ui.keys.shortcut
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.serialization.json.JsonObject

private val loadingContent: @Composable () -> Unit = {
    Text("Loading…", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

private val emptyContent: @Composable () -> Unit = {
    Text("No matches", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

private val searchIconContent: @Composable () -> Unit = {
    Icon(
        Icons.Default.Search,
        contentDescription = "Find"
    )
}

// Records the field's measured width so the menu can match it.
private fun onRelationshipFieldPlaced(width: MutableIntState, coordinates: LayoutCoordinates) {
    // Width in pixels, as measured by layout.
    width.intValue = coordinates.size.width
}

// Opens the menu on focus; on blur, closes it after pending work (such as a menu click) has run.
private fun onRelationshipFocusChanged(
    scope: CoroutineScope,
    focused: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    typing: MutableState<Boolean>,
    state: FocusState
) {
    // Stored first, so a close launched by an earlier blur sees the newest focus state.
    focused.value = state.isFocused
    if (state.isFocused) {
        expanded.value = true
    } else {
        scope.launch {
            // Suspending once lets already-queued work, such as a menu item's click, run before
            // the menu closes; focus is then checked again, since it may have come back in the
            // meantime.
            yield()
            if (!focused.value) {
                expanded.value = false
                // Leaving the field also clears the typing flag, but only when the menu actually
                // closes.
                typing.value = false
            }
        }
    }
}

private fun describeRelationshipField(label: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = label
}

@Composable
private fun RelationshipRowText(row: JsonObject, picker: PickerSpec?) {
    // With no picker, an empty field list is passed to rowLabel.
    Text(rowLabel(row, picker?.displayFields ?: emptyList()))
}

// Menu content: a disabled loading or empty row, or one item per offered row with the highlighted one shaded.
@Composable
private fun ColumnScope.RelationshipMenuItems(
    offered: List<JsonObject>,
    loading: MutableState<Boolean>,
    pick: (JsonObject) -> Unit,
    picker: PickerSpec?,
    highlighted: MutableIntState
) {
    // The loading row shows only while nothing is offered; once rows exist they are listed even if
    // loading is still true.
    if (offered.isEmpty() && loading.value) {
        DropdownMenuItem(text = loadingContent, onClick = {}, enabled = false)
    } else if (offered.isEmpty()) {
        DropdownMenuItem(text = emptyContent, onClick = {}, enabled = false)
    } else {
        offered.forEachIndexed { index, row ->
            DropdownMenuItem(
                text = { RelationshipRowText(row, picker) },
                onClick = { pick(row) },
                modifier = (if (index == highlighted.intValue) {
                    Modifier.background(MaterialTheme.colorScheme.surfaceContainerHighest)
                } else {
                    Modifier
                }).heightIn(max = MENU_ROW)
            )
        }
    }
}

// Search button that opens the dialog, also reachable by shortcut.
@Composable
private fun SearchPickerButton(relationship: RelationshipSpec, enabled: Boolean, open: MutableState<Boolean>) {
    IconButton(
        onClick = { open.value = true },
        modifier = Modifier
            .semantics { contentDescription = "Find " + relationship.label }
            .shortcut({ open.value = true }, enabled = enabled),
        enabled = enabled,
        content = searchIconContent
    )
}

// Closes the dialog and reports the picked row's id and label.
private fun onSearchRowPicked(
    onChange: (String, String) -> Unit,
    relationship: RelationshipSpec,
    onRow: ((JsonObject) -> Unit)?,
    open: MutableState<Boolean>,
    row: JsonObject
) {
    // The dialog is closed before either callback runs.
    open.value = false
    // A row without an id is reported as an empty string; onChange always runs before the optional
    // onRow callback.
    onChange(pid(row) ?: "", rowLabel(row, relationship.displayFields))
    onRow?.invoke(row)
}

// Picks the row at the given index of the current list, if there is one.
private fun searchDialogRowPicker(
    onPick: (JsonObject) -> Unit,
    state: State<ListUiState>
): (String, Int) -> Unit = { _, index ->
    state.value.rows.getOrNull(index)?.let(onPick)
}
