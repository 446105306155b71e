package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/** Content of a node section: the body, then the child tree and the collections when present. */
@Composable
private fun nodeSectionContent(
    body: @Composable () -> Unit,
    node: NodeSpec,
    hasCollections: Boolean,
    children: @Composable () -> Unit,
    collections: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        body()
        // Emitted only when tree children exist, so an empty wrapper never adds a stray 12dp gap
        // from spacedBy.
        if (node.treeChildren.isNotEmpty()) {
            Column { children() }
        }
        if (hasCollections) {
            Column { collections() }
        }
    }
}

/** Applies the picked value to the node and closes the picker. */
private fun onNodePicked(
    controller: CompositeFormController,
    node: NodeSpec,
    open: MutableState<Boolean>,
    picked: JsonObject,
) {
    // The pick is applied before closing, so if it throws, the picker stays open.
    controller.pick(node, picked)
    open.value = false
}
