package com.dratetor.gen2.ui.legal

/**
 * A single legal document, expressed as a title, a group, a [summary],
 * and an ordered list of [LegalSection]s.
 */
data class LegalDocument(
    val id: String,
    val title: String,
    val group: String,
    val summary: String,
    val sections: List<LegalSection>,
)
