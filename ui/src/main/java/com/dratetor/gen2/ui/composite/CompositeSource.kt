/*
 * Pairs a composite with an id, and as a data class its equality and hashing compare both values.
 */
package com.dratetor.gen2.ui.composite

data class CompositeSource(val composite: String, val id: String)
