package com.dratetor.gen2.ui.composite

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.dratetor.gen2.ui.keys.shortcut
import kotlinx.serialization.json.JsonObject

/**
 * Draws one tab per entry in available, in list order, so a mode missing from the list gets no
 * tab. viewOnly changes only the EDIT label.
 */
@Composable
private fun TabsRow(
    available: List<NodeMode>,
    viewOnly: Boolean,
    showing: NodeMode,
    onTab: (NodeMode) -> Unit,
) {
    available.forEach { mode ->
        val title = when (mode) {
            NodeMode.PICK -> "Find"
            NodeMode.EDIT -> if (viewOnly) "View linked" else "Edit linked"
            NodeMode.CREATE -> "Create new"
        }
        // The keyboard shortcut and the click both call onTab with the same mode, so either one
        // selects this tab the same way.
        Tab(
            modifier = Modifier
                .semantics {
                    contentDescription = title
                    role = Role.Tab
                }
                .shortcut({ onTab(mode) }),
            selected = mode == showing,
            onClick = { onTab(mode) },
            text = { Text(title) },
        )
    }
}

// Picks the row at the given index, if there is one; the label argument is ignored.
private fun rowPickHandler(
    onPick: (JsonObject) -> Unit,
    rowsDelegate: State<ListUiState>,
): (String, Int) -> Unit = { _, index ->
    rowsDelegate.value.rows.getOrNull(index)?.let(onPick)
}
