package com.dratetor.gen2.ui.lock

/** Sign-out callback used by the unlock form */
private class UnlockFormSignOut(private val viewModel: LockViewModel) : () -> Unit {
    /**
     * Each invocation forwards to signOut on the captured view model and keeps no state.
     */
    override fun invoke() = viewModel.signOut()
}
