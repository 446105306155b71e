/*
 * Holds everything a sign-in screen shows as one immutable value: current step, typed credentials,
 * tenant options, code fields, busy flag, messages, and biometric and remember choices.
 */
package com.dratetor.gen2.ui.auth

/**
 * Defaults describe an empty form at the PASSWORD step, with no tenant, error or biometric offer.
 */
data class SignInUiState(
    val step: SignInStep = SignInStep.PASSWORD,
    val email: String = "",
    val password: String = "",
    val tenant: String = "",
    val tenantFromLink: Boolean = false,
    val tenantCodes: List<String> = emptyList(),
    val tenantNames: Map<String, String> = emptyMap(),
    val code: String = "",
    val methods: List<String> = emptyList(),
    val sentTo: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val biometricEmail: String? = null,
    val offerBiometric: Boolean = false,
    val useBiometric: Boolean = false,
    val remember: Boolean = false,
)
