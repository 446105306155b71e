package com.dratetor.gen2.ui.assistant

/** Deletes the saved setup of [provider] via the shared view model. */
internal suspend fun deleteProviderSetup(vm: AssistantViewModel, provider: AiProvider) {
    // Only provider.id is passed; the form's state is not touched here.
    vm.deleteSetup(provider.id)
}
