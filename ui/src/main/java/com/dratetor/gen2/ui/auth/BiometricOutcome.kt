package com.dratetor.gen2.ui.auth

/**
 * What came out of a biometric attempt.
 */
sealed interface BiometricOutcome {
    /**
     * Not a data class, so two Opened values compare by identity.
     */
    class Opened(val kept: KeptSignIn) : BiometricOutcome

    data object Declined : BiometricOutcome

    data object Gone : BiometricOutcome
}
