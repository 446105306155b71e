package com.dratetor.gen2.ui.assistant

/** Passes [value] to [AssistantViewModel.setChanges]. */
internal suspend fun applyChanges(vm: AssistantViewModel, value: Boolean) {
    // Value is forwarded unchanged; exceptions from setChanges reach the caller.
    vm.setChanges(value)
}
