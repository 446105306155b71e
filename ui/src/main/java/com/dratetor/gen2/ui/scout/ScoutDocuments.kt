package com.dratetor.gen2.ui.scout

/**
 * Texts the scout grid uses for its document views and actions.
 */
data class ScoutDocuments(
    val results: String,
    val saved: String,
    val mine: String,
    val save: String,
    val delete: String,
)
