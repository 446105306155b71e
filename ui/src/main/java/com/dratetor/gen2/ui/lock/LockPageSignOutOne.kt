package com.dratetor.gen2.ui.lock

/** Sign-out callback used by the lock page */
private class LockPageSignOutOne(private val viewModel: LockViewModel) : () -> Unit {
    /**
     * Each invocation forwards to signOut on the captured view model and keeps no state.
     */
    override fun invoke() = viewModel.signOut()
}
