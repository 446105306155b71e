package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable

// Respuesta del backend al pedir un token: el token, su vigencia, el acceso y la URL MCP.
@Serializable
private data class TokenAnswer(
    val token: String = "",
    val expiresIn: Long = 0,
    val access: String = "READ",
    val url: String = "mcp/assistant",
)
