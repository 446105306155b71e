/*
 * Immutable holder of four strings; equality and hashing compare all four.
 */
package com.dratetor.gen2.ui.composite

data class SeedAttributes(
    val target: String,
    val from: String,
    val document: String,
    val field: String,
)
