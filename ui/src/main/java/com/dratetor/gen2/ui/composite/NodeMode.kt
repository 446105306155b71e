package com.dratetor.gen2.ui.composite

/**
 * What a node dialog is doing.
 */
enum class NodeMode {
    /** Choose which linkable node the record points at. */
    PICK,
    /** Load the linked node and edit it. */
    EDIT,
    /** Create a new node and link it. */
    CREATE,
}
