package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/**
 * Defaults to null, so a read outside any provider gets no panel.
 */
private val LocalPanel = compositionLocalOf<NodeSpec?> { null }

private val LocalGlass = compositionLocalOf<Glass?> { null }

@Composable
private fun NodeSection(
    form: Form,
    node: NodeSpec,
    mode: NodeMode,
    row: JsonObject?,
    linked: JsonObject?,
    controller: CompositeFormController,
    body: @Composable () -> Unit,
    children: @Composable () -> Unit
) {
    // The dialog exists only while this is true, and dismissing it sets this back to false.
    val open = remember { mutableStateOf(false) }
    if (open.value) {
        // The dialog gets no glass or panel from the enclosing section.
        CompositionLocalProvider(
            LocalGlass provides null,
            LocalPanel provides null
        ) {
            // The selection uses row when it is non-null and falls back to linked otherwise.
            RelationshipDialog(
                form = form,
                node = node,
                mode = mode,
                selected = row ?: linked,
                onDismiss = remember(open) { { open.value = false } },
                onPick = remember(controller, node, open) {
                    // Kept across recompositions until controller, node or open changes.
                    fun(picked: JsonObject) { pickRelationship(controller, node, open, picked) }
                }
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    body()
                    children()
                }
            }
        }
    }
}
