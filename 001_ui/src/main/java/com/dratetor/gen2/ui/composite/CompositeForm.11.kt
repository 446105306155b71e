package com.dratetor.gen2.ui.composite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

// Private composable helpers of NodeSection: a node's component, its child sections,
// its collection sections and a wrapped body.

/**
 * Renders [fields] inside the node's section component when it has one; otherwise
 * renders [fields] directly. A root node is bound to the state's root id, any other
 * node to [linkedId].
 */
@Composable
private fun NodeSectionComponent(
    node: NodeSpec,
    controller: CompositeFormController,
    isRoot: Boolean,
    state: CompositeUiState,
    linkedId: String,
    inert: Boolean,
    fields: @Composable () -> Unit,
) {
    if (node.component != null) {
        // A root node ignores linkedId and binds to state.rootId.
        SectionComponent(SectionSlot(node, controller, if (isRoot) state.rootId else linkedId, inert, fields))
    } else {
        fields()
    }
}

/** Direct tree children, each rendered as its own section keyed by its path. */
@Composable
private fun NodeSectionChildren(node: NodeSpec, form: Form, childrenFlat: Boolean) {
    node.treeChildren.forEach { child ->
        key(child.path) { NodeSection(form, child, parent = node, flat = childrenFlat) }
    }
}

/**
 * Collection children, each in its own panel. A line collection whose slot hides it
 * is skipped.
 */
@Composable
private fun NodeSectionCollections(
    node: NodeSpec,
    controller: CompositeFormController,
    rowId: String,
    inert: Boolean,
    state: CompositeUiState,
    form: Form,
) {
    node.children.filter { it.collection }.forEach { col ->
        key(col.path) {
            val slot = CollectionSlot(node, col, controller, rowId, inert)
            // The slot is built before the check because hidesCollection is asked of it; returning
            // from key skips this collection's panel only, and the loop goes on to the next.
            if (col.presentation == Presentation.LINES && slot.hidesCollection()) return@key
            // Only line collections can mark their panel as failed; tables, link sets and other
            // presentations always pass false.
            SectionPanel(col, col.presentation == Presentation.LINES && controller.failedIn(col, state)) {
                when (col.presentation) {
                    Presentation.TABLE -> TableSection(form, node, col, rowId)
                    Presentation.LINKS -> LinkSet(form, node, col, controller.setOwner(node, state), inert)
                    else -> CollectionComponent(slot)
                }
            }
        }
    }
}

/** Renders [body] as wrapped content. */
@Composable
private fun NodeSectionBody(body: @Composable () -> Unit) {
    body()
}
