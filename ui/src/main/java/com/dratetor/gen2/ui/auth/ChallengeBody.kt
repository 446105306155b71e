/*
 * Holds a purpose and an email as a module-internal value that kotlinx.serialization can encode.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class ChallengeBody(val purpose: String, val email: String)
