/*
 * A value record of a source, its label, a document and a field. Every other property defaults to
 * null or empty, so callers pass only what applies.
 */
package com.dratetor.gen2.ui.composite

data class CompositeSeed(
    val source: String,
    val sourceLabel: String,
    val document: String,
    val field: String,
    val link: String? = null,
    val fields: List<SeedCopy> = emptyList(),
    val set: List<SeedConstant> = emptyList(),
    val lines: List<SeedLines> = emptyList(),
    val attributes: SeedAttributes? = null,
)
