/*
 * Serializable onboarding result whose missing fields decode as false, an empty message and next
 * set to "NONE".
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
data class OnboardingStatus(
    val success: Boolean = false,
    val message: String = "",
    val next: String = "NONE"
)
