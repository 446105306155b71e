package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.json.JsonObject

// Un evento con su nombre y su JSON crudo.
data class TurnEvent(
    val name: String,
    val data: JsonObject,
)
