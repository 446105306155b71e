/*
 * Pairs a country code with its display name as a kotlinx-serializable value.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
data class SignUpCountry(
    val code: String,
    val name: String,
)
