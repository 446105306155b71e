/*
 * Zero-argument function object that, like SignInCodeStepSubmitOne, calls the view model's
 * submitCode when invoked.
 */
package com.dratetor.gen2.ui.auth

internal class SignInCodeStepSubmitTwo(private val receiver: SignInViewModel) : () -> Unit {
    override fun invoke() {
        receiver.submitCode()
    }
}
