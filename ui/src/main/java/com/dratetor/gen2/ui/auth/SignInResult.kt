/*
 * Serializable sign-in response whose fields all have defaults, so decoding accepts payloads
 * missing any key, with next falling back to "NONE".
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
data class SignInResult(
    val authenticated: Boolean = false,
    val message: String? = null,
    val next: String = "NONE",
    val session: Session? = null,
    val tenantCodes: List<String> = emptyList(),
    val tenantNames: Map<String, String> = emptyMap(),
    val methods: List<String> = emptyList(),
    val sentTo: String? = null,
)
