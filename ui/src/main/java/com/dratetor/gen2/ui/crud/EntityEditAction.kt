package com.dratetor.gen2.ui.crud

/** The "edit this row" command: calls [EntityRowViewModel.edit]. */
private class EntityEditAction(private val viewModel: EntityRowViewModel) : () -> Unit {
    /**
     * Each call forwards to the view model; this class keeps no state.
     */
    override fun invoke() = viewModel.edit()
}
