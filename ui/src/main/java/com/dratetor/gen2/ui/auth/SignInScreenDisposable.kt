package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the view model's password-accepted callback when the sign-in screen leaves composition.
 */
class SignInScreenDisposable(private val viewModel: SignInViewModel) : DisposableEffectResult {
    override fun dispose() {
        // Once nulled, the view model no longer holds the departed screen's callback.
        viewModel.onPasswordAccepted = null
    }
}
