package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/** Request body confirming the saved password and PIN. */
@Serializable
internal data class ConfirmRequest(val password: String, val pin: String?, val pinConfirmed: Boolean)
