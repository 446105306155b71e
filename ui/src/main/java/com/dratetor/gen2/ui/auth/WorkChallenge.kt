/*
 * Serializable challenge record; every field has an empty or zero default, so decoding still
 * succeeds when keys are absent.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
data class WorkChallenge(
    val algorithm: String = "",
    val challenge: String = "",
    val maxNumber: Int = 0,
    val salt: String = "",
    val signature: String = "",
)
