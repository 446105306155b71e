package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * A solved proof: the challenge's salt, challenge and signature together with
 * the counter whose digest matched.
 */
@Serializable
data class WorkProof(
    val salt: String,
    val number: Long,
    val challenge: String,
    val signature: String,
)
