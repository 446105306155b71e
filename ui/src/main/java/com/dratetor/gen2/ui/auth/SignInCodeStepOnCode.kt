package com.dratetor.gen2.ui.auth

/**
 * Passes each entered code string to the view model unchanged.
 */
internal class SignInCodeStepOnCode(private val receiver: SignInViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.onCode(p1)
    }
}
