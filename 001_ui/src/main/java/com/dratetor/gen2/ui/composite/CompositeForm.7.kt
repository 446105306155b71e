package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.Tooltip
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipPicker
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.crud.SearchDialog
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.keys.ShortcutRole
import kotlinx.serialization.json.JsonObject
import org.koin.compose.koinInject

// ─── the linked-records body ──────────────────────────────────────────────────
//
// The linked records of one set node: its heading, any problem, the picker with
// the linked rows as chips, an optional search dialog and a status line.
@Composable
private fun LinkSet(
    form: Form,
    parent: NodeSpec,
    node: NodeSpec,
    rowId: String,
    disabled: Boolean,
) {
    // A node without links renders nothing.
    val links = node.links ?: return
    val registry = koinInject<EntityRegistry>()
    val titled = LocalSectionTitled.current

    val set = form.state.tree.sets[node.path]
    // A row with a non-empty id whose set is not read yet is waiting. A new row has an empty id,
    // so it has nothing to read and never waits.
    val waiting = rowId.isNotEmpty() && set == null
    val problem = form.state.setProblems[node.path]
    val rows = set.orEmpty()
    // Picking, removing and searching stay off until the set is read, so edits never start from an
    // empty placeholder list.
    val inert = disabled || waiting

    // Whether the search dialog is open.
    var finding by remember { mutableStateOf(false) }

    // Keyed on rows so each pick is added to the current list rather than one captured on an
    // earlier pass.
    val add = remember(rows, form, node) {
        { row: JsonObject -> addRow(rows, form, node, row) }
    }
    // The set's relationship as a many-to-many picker spec.
    val picker = RelationshipSpec(
        field = node.relationship.orEmpty(),
        label = node.label,
        kind = RelationKind.MANY_TO_MANY,
        targetEntity = node.entity,
        targetLabel = node.entityLabel,
        display = node.displayFields,
        nullable = true,
        search = links.picker,
    )

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Skipped when the enclosing section already shows a title.
        if (!titled) Text(node.label, style = MaterialTheme.typography.titleMedium)
        problem?.let { Alert(it, AlertKind.ERROR) }
        // The linked rows as chips, shown as the picker's leading content.
        val chips: @Composable () -> Unit = {
            linkChips(
                rows = rows,
                targetLabel = node.label,
                enabled = !inert,
                onRemove = { remove(form, node, it) },
            )
        }
        // The search button sits beside the picker, not inside it.
        Row(verticalAlignment = Alignment.Top) {
            // The picker is not bound to one value, so value and onChange are inert. Picks arrive
            // only through onPick, and chosen marks rows already linked.
            RelationshipPicker(
                relationship = picker,
                value = "",
                error = null,
                onChange = { _, _ -> },
                chosen = rows.mapNotNull { it.pid() }.toSet(),
                enabled = !inert,
                limit = links.search?.limit,
                label = node.label,
                role = ShortcutRole.TEXT,
                onPick = add,
                modifier = Modifier.weight(1f),
                leading = chips.takeIf { rows.isNotEmpty() },
                placeholder = if (rows.isEmpty()) null else "Add ${node.entityLabel}",
                reserveSupporting = false,
            )
            // The search button needs both a search config and a registered target entity; without
            // either, only the picker shows.
            val target = registry.find(node.entity)
            if (links.search != null && target != null) {
                // Padded down so the button lines up with the picker's field.
                Box(Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
                    Tooltip("Find a ${target.label}") {
                        IconButton(
                            enabled = !inert,
                            onClick = { finding = true },
                        ) {
                            Icon(Icons.Outlined.Search, contentDescription = "Find a ${node.entityLabel}")
                        }
                    }
                }
                if (finding) {
                    // A pick closes the dialog first, then adds the row as the inline picker
                    // would.
                    SearchDialog(
                        entity = target,
                        search = links.search,
                        targetLabel = node.label,
                        onDismiss = { finding = false },
                        onPick = { row ->
                            finding = false
                            add(row)
                        },
                    )
                }
            }
        }
        // Muted status line: a loading note while waiting, otherwise how links are saved.
        Text(
            when {
                // If a problem is shown, the loading note gives way to the save note even while
                // waiting.
                waiting && problem == null -> "Reading the ${node.label.lowercase()} as they stand…"
                else -> "Saved with this form. A ${node.entityLabel} removed here is unlinked, not deleted."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
