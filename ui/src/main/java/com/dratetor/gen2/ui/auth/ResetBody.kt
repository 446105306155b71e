/*
 * Bundles an email, a code and a new password into one serializable value.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * The annotation lets kotlinx.serialization encode and decode all three fields.
 */
@Serializable
internal data class ResetBody(val email: String, val code: String, val newPassword: String)
