package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/** Request body carrying a password. */
@Serializable
internal data class PasswordBody(val password: String)
