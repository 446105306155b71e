package com.dratetor.gen2.ui.composite

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** The sections' order and which sections are open. */
class SectionLayout(
    val order: Map<String, Int>,
    val open: SnapshotStateMap<String, Boolean> = mutableStateMapOf(),
) {
    /**
     * Only sections listed in order are set; other entries in open keep their state.
     */
    fun openAll(open: Boolean) = order.keys.forEach { this.open[it] = open }
}
