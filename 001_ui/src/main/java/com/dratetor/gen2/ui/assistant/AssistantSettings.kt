package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable

/**
 * Fields absent from decoded input fall back to these defaults.
 */
@Serializable
data class AssistantSettings(
    val providers: List<AiProvider> = emptyList(),
    val setups: List<AiSetup> = emptyList(),
    val keysKept: Boolean = true,
    val access: String = "READ"
)
