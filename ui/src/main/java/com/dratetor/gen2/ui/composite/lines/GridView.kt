package com.dratetor.gen2.ui.composite.lines

import com.dratetor.gen2.ui.composite.CompositeFormController
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.format.MoneyRule

/** Everything the grid needs, bundled together. */
internal class GridView(
    val controller: CompositeFormController,
    val grid: NodeSpec,
    val problems: Map<String, String>,
    val rule: MoneyRule,
    val disabled: Boolean,
    val removable: Boolean,
)
