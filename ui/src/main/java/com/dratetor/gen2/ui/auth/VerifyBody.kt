/*
 * Serializable request body holding an email and a code, visible only inside this module.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class VerifyBody(
    val email: String,
    val code: String,
)
