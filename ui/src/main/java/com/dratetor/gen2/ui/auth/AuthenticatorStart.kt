package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * Where the authenticator-app flow begins.
 *
 * [secret] and [uri] are blank unless they were given.
 */
@Serializable
data class AuthenticatorStart(
    val secret: String = "",
    val uri: String = "",
)
