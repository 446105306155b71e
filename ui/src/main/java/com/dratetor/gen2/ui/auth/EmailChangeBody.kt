package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/** Request body for changing the account's email: the new address and the current password. */
@Serializable
internal data class EmailChangeBody(val email: String, val password: String)
