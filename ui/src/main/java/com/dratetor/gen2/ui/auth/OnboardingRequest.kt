package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/** Request body for onboarding: the new password and the recovery PIN. */
@Serializable
internal data class OnboardingRequest(val password: String, val pin: String)
