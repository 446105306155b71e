package com.dratetor.gen2.ui.legal

/** One section of a legal document: a heading and its blocks. */
data class LegalSection(
    val heading: String,
    val blocks: List<LegalBlock>,
)
