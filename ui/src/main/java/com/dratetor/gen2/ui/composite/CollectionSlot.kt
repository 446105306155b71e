package com.dratetor.gen2.ui.composite

// A collection field's context: the owning collection node, its child node,
// the form controller, the parent row id and whether editing is disabled.
class CollectionSlot(
    val parent: NodeSpec,
    val node: NodeSpec,
    val controller: CompositeFormController,
    val parentId: String,
    val disabled: Boolean,
)
