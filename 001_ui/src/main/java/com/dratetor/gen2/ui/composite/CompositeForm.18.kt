package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.crud.CrudList
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.Notice
import com.dratetor.gen2.ui.crud.rememberListController
import com.dratetor.gen2.ui.keys.shortcut

// Content of the relationship dialog: the optional tab row, the pick, edit or create panel
// for the chosen mode, and the footer with the close button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RelationshipDialogContent(
    node: NodeSpec,
    linkedLabel: String,
    available: List<NodeMode>,
    showing: NodeMode,
    registry: EntityRegistry,
    onPick: (String) -> Unit,
    viewOnly: Boolean,
    fields: @Composable () -> Unit,
    expanded: Boolean,
    onTab: (NodeMode) -> Unit,
    onClose: () -> Unit,
) {
    Column {
        Column(Modifier.padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 12.dp)) {
            Text(node.label, style = MaterialTheme.typography.titleLarge)
            // The linked line is shown only when there is a label, so no "Linked: " appears with
            // nothing after it.
            if (linkedLabel.isNotEmpty()) {
                Text(
                    "Linked: $linkedLabel",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        HorizontalDivider()
        // The body is capped at 640dp and scrolls past that, so long field lists never push the
        // footer out of the dialog.
        Column(
            Modifier
                .heightIn(max = 640.dp)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // With only one mode there is nothing to switch between, so the tab row is left out.
            if (available.size > 1) {
                // indexOf gives -1 when showing is not among the available modes, so
                // coerceAtLeast(0) falls back to the first tab rather than passing a negative
                // index to the tab row.
                SecondaryTabRow(selectedTabIndex = available.indexOf(showing).coerceAtLeast(0)) {
                    available.forEach { mode ->
                        Tab(
                            selected = mode == showing,
                            onClick = { onTab(mode) },
                            text = {
                                Text(
                                    when (mode) {
                                        NodeMode.PICK -> "Find"
                                        // The edit tab is still shown to a viewer, but labelled as
                                        // a view so it matches the disabled fields.
                                        NodeMode.EDIT -> if (viewOnly) "View" else "Edit"
                                        NodeMode.CREATE -> "New"
                                    },
                                )
                            },
                        )
                    }
                }
            }
            when (showing) {
                NodeMode.PICK -> {
                    val target = registry.find(node.entity)
                    val find = node.find
                    // The picker needs both a registered screen for the entity and a find spec;
                    // missing either shows a notice instead of an empty list.
                    if (target == null || find == null) {
                        Notice("No screen for ${node.entityLabel} on this client.")
                    } else {
                        // The find spec's columns and document drive this picker. Clicking a row
                        // hands its id upward to the caller, which sets the link.
                        val list = rememberListController(target, find.columns, find.document, null)
                        val rows = list.uiState.collectAsStateWithLifecycle()
                        CrudList(
                            list,
                            { id, _ -> onPick(id) },
                            picker = true,
                        )
                    }
                }
                NodeMode.EDIT -> {
                    // Editing the target edits the one shared record, so every other place it is
                    // used changes too; the notice comes before the fields. A viewer gets a notice
                    // that says why the fields are disabled instead.
                    if (viewOnly) {
                        // An empty linked label falls back to a generic phrase, e.g. "" with
                        // entityLabel "Person" gives "this Person".
                        val what = linkedLabel.ifEmpty { "this ${node.entityLabel}" }
                        Alert(
                            "You can look at $what here but not change it: that needs " +
                                "permission to edit ${node.entityLabel.lowercase()} records.",
                            AlertKind.INFO,
                        )
                    } else {
                        val what = linkedLabel.ifEmpty { "this ${node.entityLabel}" }
                        Alert(
                            "Editing $what changes it everywhere it is used, not just here. " +
                                "To point this record at someone else, use Find.",
                            AlertKind.WARNING,
                        )
                    }
                    // The required legend comes before the fields it explains.
                    if (hasRequired(node)) RequiredLegend()
                    fields()
                }
                NodeMode.CREATE -> {
                    // The new record is not made now but linked when the form behind is saved.
                    // When that form is expanded the fields are filled in there, so neither the
                    // legend nor the fields are shown in this dialog.
                    Alert(
                        "A new ${node.entityLabel} is created when this form is saved, and linked here." +
                            if (expanded) {
                                " Fill it in on the form behind this dialog."
                            } else {
                                ""
                            },
                        AlertKind.INFO,
                    )
                    if (!expanded) {
                        if (hasRequired(node)) RequiredLegend()
                        fields()
                    }
                }
            }
        }
        // The footer sits outside the scrolling column, so Close stays visible however far the
        // body is scrolled.
        HorizontalDivider()
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            Button(
                onClick = onClose,
                // The keyboard shortcut closes the dialog as well.
                modifier = Modifier.shortcut(onClose),
            ) {
                Text("Close")
            }
        }
    }
}
