/*
 * Holds a kotlinx-serializable status record; every property has a default, so absent input fields
 * decode to those values.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * Decoding an empty object yields blank tenantCode, false flags, null strings and an empty list.
 */
@Serializable
data class ErasureStatus(
    val tenantCode: String = "",
    val tenantName: String? = null,
    val founder: Boolean = false,
    val allowed: Boolean = false,
    val reason: String? = null,
    val beneath: List<String> = emptyList(),
    val authenticator: Boolean = false,
    val email: String? = null,
)
