/*
 * Holds an account's two-factor requirement and reasons, account, authenticator and invite flags,
 * and email.
 */
package com.dratetor.gen2.ui.components

data class AccountStatus(val required: Boolean, val reasons: List<TwoFactorReason>, val accountRequired: Boolean, val authenticator: Boolean, val invitePending: Boolean, val email: String)
