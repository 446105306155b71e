package com.dratetor.gen2.ui.composite

// An action with a label and the target it opens.
data class CompositeAction(
    val label: String,
    val opens: String,
)
