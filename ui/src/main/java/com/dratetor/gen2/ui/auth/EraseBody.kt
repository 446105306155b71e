package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/** Request body for erasing a tenant: its code, the confirmation code and the method ("app" or "email"). */
@Serializable
internal data class EraseBody(val tenantCode: String, val code: String, val method: String)
