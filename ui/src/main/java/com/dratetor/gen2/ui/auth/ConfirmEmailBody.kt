/*
 * Pairs an account with a code in a module-internal value that kotlinx.serialization can encode.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class ConfirmEmailBody(val account: String, val code: String)
