package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

// Одно подключение. Все поля необязательны при разборе: отсутствующие получают
// значения по умолчанию (access — "READ", companies — пустой список).
@Serializable
data class Connection(
    val pid: String = "",
    val app: String = "",
    val access: String = "READ",
    val person: String? = null,
    val personPid: String? = null,
    val companies: List<ConnectedCompany> = emptyList(),
    val connectedAt: String? = null,
    val lastUsedAt: String? = null,
)
