package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/** Request body carrying an email address. */
@Serializable
internal data class EmailBody(val email: String)
