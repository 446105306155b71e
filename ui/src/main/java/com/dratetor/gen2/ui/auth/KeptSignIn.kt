/*
 * Serializable sign-in record of email and password, where tenant is optional and defaults to
 * null.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
data class KeptSignIn(
    val email: String,
    val password: String,
    val tenant: String? = null
)
