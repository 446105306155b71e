package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable

/**
 * A provider template. Every field has a default, so missing JSON fields fall back to it.
 */
@Serializable
data class AiProvider(
    val id: String = "",
    val name: String = "",
    val protocol: String = "OPENAI",
    val protocolChosen: Boolean = false,
    val urlGiven: Boolean = false,
    val urlHint: String? = null,
    val keyRequired: Boolean = true,
    val keyHelp: String = "",
    val models: List<String> = emptyList(),
    val listsModels: Boolean = true,
    val note: String? = null,
)
