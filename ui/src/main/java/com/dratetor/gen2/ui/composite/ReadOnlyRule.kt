package com.dratetor.gen2.ui.composite

/** A read-only rule on [field] for the given [values]. */
data class ReadOnlyRule(val field: String, val values: List<String>)
