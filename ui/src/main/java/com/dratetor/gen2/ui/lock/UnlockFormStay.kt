package com.dratetor.gen2.ui.lock

/** "Stay" callback used by the unlock form */
private class UnlockFormStay(private val viewModel: LockViewModel) : () -> Unit {
    /**
     * Each invocation forwards to stay on the captured view model and keeps no state.
     */
    override fun invoke() = viewModel.stay()
}
