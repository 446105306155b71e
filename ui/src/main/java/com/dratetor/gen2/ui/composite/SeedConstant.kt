/*
 * Immutable pair of target and value strings, compared by both fields.
 */
package com.dratetor.gen2.ui.composite

data class SeedConstant(
    val target: String,
    val value: String,
)
