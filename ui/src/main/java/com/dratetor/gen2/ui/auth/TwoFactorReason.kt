package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * Why the flow is asking for a code. [name] defaults to empty.
 */
@Serializable
data class TwoFactorReason(val source: String, val name: String = "")
