/*
 * Immutable target and source string pair; foreignKey is false unless passed.
 */
package com.dratetor.gen2.ui.composite

data class SeedCopy(
    val target: String,
    val source: String,
    val foreignKey: Boolean = false,
)
