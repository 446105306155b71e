/*
 * Bundles per-item lit flags and depths with a linked count and solved flag.
 */
package com.dratetor.gen2.ui.lock

data class LinkAnalysis(
    val lit: List<Boolean>,
    val depth: List<Int>,
    val linked: Int,
    val solved: Boolean,
)
