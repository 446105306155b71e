/*
 * Zero-argument function object that starts code submission by calling the view model's
 * submitCode.
 */
package com.dratetor.gen2.ui.auth

internal class SignInCodeStepSubmitOne(private val receiver: SignInViewModel) : () -> Unit {
    override fun invoke() {
        receiver.submitCode()
    }
}
