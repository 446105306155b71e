package com.dratetor.gen2.ui.scout

/** A measure: a function and an optional scalar [path]. */
data class Measure(val fn: Fn, val path: String? = null)
