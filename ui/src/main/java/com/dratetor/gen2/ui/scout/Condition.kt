package com.dratetor.gen2.ui.scout

/** One clause of the `WHERE` list. */
data class Condition(
    val path: String,
    val op: Operator,
    /** The comparison value(s). */
    val values: List<String> = emptyList(),
    val within: Within? = null,
    /** Optional display labels for [values]; `null` when none are set. */
    val labels: List<String>? = null,
)
