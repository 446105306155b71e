package com.dratetor.gen2.ui.composite

/** A run of [span] columns starting at column [at]. */
data class Gap(val at: Int, val span: Int)
