package com.dratetor.gen2.ui.composite

/**
 * Host-provided wiring a composite screen needs from its embedding scaffold.
 */
class CompositeHost(
    /** Whether the given target can be opened by the host. */
    val canOpen: (String) -> Boolean,
    /** Opens the given target, passing along where it was opened from. */
    val open: (String, CompositeSource) -> Unit,
    /** Shows the given pair of values in the host. */
    val show: (String, String) -> Unit,
)
