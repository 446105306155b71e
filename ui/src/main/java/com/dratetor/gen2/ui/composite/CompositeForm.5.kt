/*
 * Draws a full-width dialog for one node's linked record. The dialog holds a section with the
 * node's title, then a row of toggle buttons, one for each offered mode, and below them either the
 * entity picker or the node's fields. Choosing a tab is handed to onTab, and a picked row is
 * handed to onPick.
 */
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
    // The registry is injected through Koin and is used here only for the fallback section title.
    val registry: EntityRegistry = koinInject()
    // Turning off usePlatformDefaultWidth lets the dialog take the width its content asks for
    // instead of the platform's default dialog width.
    AppDialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // A node's own title wins; without one, the section takes the registry's title for
        // node.entity.
        Section(title = node.title ?: registry.title(node.entity)) {
            // Tabs that do not fit move into an overflow menu, and the trailing button shows that
            // menu when it is collapsed and dismisses it when it is expanded.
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
                // Each mode gets an equal share of the width (weight 1f), and only the one equal
                // to showing is checked; tapping any tab, the checked one included, calls onTab.
                available.forEach { option ->
                    toggleableItem(
                        checked = option == showing,
                        label = option.tabLabel(),
                        onCheckedChange = { onTab(option) },
                        weight = 1f,
                    )
                }
            }
            // What is shown below the tabs follows showing, not the mode argument.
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
