package com.dratetor.gen2.ui.assistant

import androidx.compose.runtime.MutableState

/**
 * Fetches the models for [provider] (falling back to its static defaults when none come back)
 * and stores them in [listed].
 */
internal suspend fun loadListedModels(
    vm: AssistantViewModel,
    provider: AiProvider,
    listed: MutableState<List<String>?>,
) {
    // An empty fetch falls back to provider.models, so the list is empty only if both are.
    val fetched = vm.models(provider.id)
    listed.value = fetched.ifEmpty { provider.models }
}
