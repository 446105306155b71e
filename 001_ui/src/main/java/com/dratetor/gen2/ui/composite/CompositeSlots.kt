package com.dratetor.gen2.ui.composite

import androidx.compose.runtime.Composable

/**
 * Composables keyed by slot name: [sections] for a [SectionSlot], [collections] for a
 * [CollectionSlot], and [hides] telling whether a [CollectionSlot] is hidden.
 */
class CompositeSlots(
    val sections: Map<String, @Composable (SectionSlot) -> Unit> = emptyMap(),
    val collections: Map<String, @Composable (CollectionSlot) -> Unit> = emptyMap(),
    val hides: Map<String, @Composable (CollectionSlot) -> Boolean> = emptyMap(),
) {
    /** Merges both registrations; entries of [other] win on equal names. */
    operator fun plus(other: CompositeSlots): CompositeSlots =
        CompositeSlots(sections + other.sections, collections + other.collections, hides + other.hides)
}
