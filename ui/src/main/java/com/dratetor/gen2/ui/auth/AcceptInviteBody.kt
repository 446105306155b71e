package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/** Body for accepting an invite: the invited email, the invite code, the new
 *  password and the accepted terms version. */
@Serializable
internal data class AcceptInviteBody(
    val email: String,
    val code: String,
    val newPassword: String,
    val termsVersion: String,
)
