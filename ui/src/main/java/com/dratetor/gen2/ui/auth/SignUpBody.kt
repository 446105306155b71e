/*
 * Holds sign-up fields as a payload that kotlinx.serialization can encode and decode.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * Only proof has a default, so callers must pass the nullable names and time zone explicitly.
 */
@Serializable
data class SignUpBody(
    val email: String,
    val password: String,
    val firstName: String?,
    val lastName: String?,
    val tenantName: String,
    val tenantCode: String,
    val countryCodes: List<String>,
    val termsVersion: String,
    val timeZone: String?,
    val proof: WorkProof? = null
)
