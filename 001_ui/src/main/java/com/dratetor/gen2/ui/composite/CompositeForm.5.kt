package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ButtonGroup
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rowLabel
import kotlinx.serialization.json.JsonObject
import org.koin.compose.koinInject

// Dialog for a node's linked record, with tabs to switch between the node's modes.
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun RelationshipDialog(
    form: Form,
    node: NodeSpec,
    mode: NodeMode,
    linked: JsonObject?,
    onClose: () -> Unit,
    onPick: (JsonObject) -> Unit,
    fields: @Composable () -> Unit,
) {
    val controller = form.controller
    val registry: EntityRegistry = koinInject()
    // Empty when there is no linked record or it has no id. The label stays empty in either case.
    val linkedId = linked?.pid().orEmpty()
    val linkedLabel = linked?.takeIf { linkedId.isNotEmpty() }
        ?.let { rowLabel(it, node.displayFields) }.orEmpty()

    val expanded = node.presentation == Presentation.EXPANDED
    val viewOnly = node.viewOnly
    // `EDIT` is offered only for a popup with a linked record; a view-only node never
    // offers `CREATE`.
    val available = node.modes.filterNot { mode ->
        (mode == NodeMode.EDIT && (expanded || linkedId.isEmpty())) ||
            (viewOnly && mode == NodeMode.CREATE)
    }
    // An expanded node shows `CREATE` or `PICK`; a popup shows the requested mode. Either
    // falls back to the first available mode, then to `PICK`.
    val showing = (if (expanded) {
        if (mode == NodeMode.CREATE) NodeMode.CREATE else NodeMode.PICK
    } else {
        mode
    }).takeIf { it in available } ?: available.firstOrNull() ?: NodeMode.PICK

    // Moves a popup off a mode it does not offer.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the dialog opens and does not repeat if the mode
        // changes later. An expanded node needs no correction, because `showing` already maps it
        // to an offered mode.
        if (!expanded && mode !in available) controller.choose(node, available.firstOrNull() ?: NodeMode.PICK)
    }

    // In a popup, tapping the current mode's tab does nothing. An expanded node always reports the
    // tab, since its requested mode can differ from the one shown.
    val onTab: (NodeMode) -> Unit = { next ->
        if (expanded || next != mode) controller.choose(node, next)
    }

    AppDialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Section(title = node.title ?: registry.title(node.entity)) {
            ButtonGroup(
                overflowIndicator = { menuState ->
                    FilledIconButton(onClick = {
                        if (menuState.isExpanded) menuState.dismiss() else menuState.show()
                    }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = null)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                available.forEach { option ->
                    toggleableItem(
                        checked = option == showing,
                        label = option.tabLabel(),
                        onCheckedChange = { onTab(option) },
                        weight = 1f,
                    )
                }
            }
            when (showing) {
                // Picking closes a popup but leaves an expanded dialog open. Every mode other than
                // `PICK` shows the node's fields.
                NodeMode.PICK -> EntityPicker(
                    entity = node.entity,
                    selectedLabel = linkedLabel,
                    onPick = { picked ->
                        onPick(picked)
                        if (!expanded) onClose()
                    },
                )
                else -> fields()
            }
        }
    }
}
