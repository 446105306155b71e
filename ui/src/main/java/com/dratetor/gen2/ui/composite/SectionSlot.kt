package com.dratetor.gen2.ui.composite

import androidx.compose.runtime.Composable

/** One node's section together with its rendered fields. */
class SectionSlot(
    val node: NodeSpec,
    val controller: CompositeFormController,
    val rowId: String,
    val disabled: Boolean,
    val fields: @Composable () -> Unit,
)
