/*
 * Holds a user's authentication state, identity, tenant lists and display settings as one
 * immutable value that kotlinx.serialization can encode and decode.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so Session() means unauthenticated and unlocked, and input that
 * lacks fields still decodes.
 */
@Serializable
data class Session(
    val authenticated: Boolean = false,
    val username: String? = null,
    val email: String? = null,
    val pid: String? = null,
    val displayName: String? = null,
    val tenantCode: String? = null,
    val tenantName: String? = null,
    val tenantCodes: List<String> = emptyList(),
    val checkpoints: List<String> = emptyList(),
    val master: Boolean = false,
    val theme: Int? = null,
    val expertMode: Boolean = false,
    val timeZone: String? = null,
    val locked: Boolean = false,
)
