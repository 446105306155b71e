/*
 * Serializable company record whose code and name fall back to defaults when absent from decoded
 * input.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
data class ConnectedCompany(
    val code: String = "",
    val name: String = ""
)
