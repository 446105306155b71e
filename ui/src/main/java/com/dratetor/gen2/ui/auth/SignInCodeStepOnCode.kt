/*
 * Function object that passes each entered code string to the view model's onCode.
 */
package com.dratetor.gen2.ui.auth

internal class SignInCodeStepOnCode(private val receiver: SignInViewModel) : (String) -> Unit {
    override fun invoke(code: String) {
        receiver.onCode(code)
    }
}
