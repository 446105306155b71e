/*
 * Carries email, password and an optional tenant code as a serializable value.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * tenantCode defaults to null, so callers may omit it.
 */
@Serializable
internal data class SignInBody(val email: String, val password: String, val tenantCode: String? = null)
