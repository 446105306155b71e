package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dratetor.gen2.ui.composite.lines.LinesGrid
import com.dratetor.gen2.ui.crud.Notice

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

/**
 * The section, collection and hide components available to composite forms, looked up by component name.
 */
val LocalCompositeSlots: ProvidableCompositionLocal<CompositeSlots> = staticCompositionLocalOf { CompositeSlots() }

/** Draw a section's component from the provider, or say honestly that this client does not recognise it. */
@Composable
fun SectionComponent(slot: SectionSlot) {
    val name = slot.node.component
    // A section with no component name draws only its fields, with no notice.
    if (name == null) {
        slot.fields()
        return
    }
    val component = LocalCompositeSlots.current.sections[name]
    if (component != null) {
        component(slot)
        return
    }
    // An unrecognised section still shows its own fields above the notice, so they stay editable
    // and save as usual.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        slot.fields()
        Notice("$name is not on this client. Everything above saves as usual.")
    }
}

/** Whether an installed component covers this collection and replaces the plain sidecar rows. */
@Composable
fun hidesCollection(slot: CollectionSlot): Boolean =
    slot.node.component?.let { LocalCompositeSlots.current.hides[it] }?.invoke(slot) == true

/**
 * Draw a collection: plain lines without a component go to the lines grid, a named component is drawn
 * from the provider, and anything this client does not have gets a notice.
 */
@Composable
fun CollectionComponent(slot: CollectionSlot) {
    val name = slot.node.component
    // A collection without a component but with lines uses the grid; one with neither falls
    // through to the notice as "This section".
    if (name == null && slot.node.lines != null) {
        LinesGrid(slot)
        return
    }
    val component = name?.let { LocalCompositeSlots.current.collections[it] }
    if (component != null) {
        // The wrapper gives every installed collection component a description built from its node
        // path.
        Box(Modifier.semantics { contentDescription = "Lines ${slot.node.path}" }) { component(slot) }
        return
    }
    Notice("${name ?: "This section"} is not on this client: ${slot.node.label} are left as they are when this form is saved.")
}
