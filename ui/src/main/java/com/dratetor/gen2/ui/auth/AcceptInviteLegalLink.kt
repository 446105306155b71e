package com.dratetor.gen2.ui.auth

// Forwards a legal page request to the navigator.
internal class AcceptInviteLegalLink(private val navigator: AccountNavigator) : (String) -> Unit {
    /**
     * Being a (String) -> Unit, it can be passed as a plain callback.
     */
    override fun invoke(page: String) = navigator.openLegal(page)
}
