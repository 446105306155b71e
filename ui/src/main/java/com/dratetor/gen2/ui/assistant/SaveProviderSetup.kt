package com.dratetor.gen2.ui.assistant

import androidx.compose.runtime.MutableState

/**
 * Saves the setup of [provider] from the form's current state (blank fields become null),
 * then clears the entered key.
 */
internal suspend fun saveProviderSetup(
    vm: AssistantViewModel,
    provider: AiProvider,
    modelDelegate: MutableState<String>, baseUrlDelegate: MutableState<String>,
    protocolDelegate: MutableState<String>, keyDelegate: MutableState<String>,
    isDefaultDelegate: MutableState<Boolean>,
) {
    // Protocol is sent only when the provider lets it be chosen; otherwise null is saved.
    vm.saveSetup(
        provider.id,
        modelDelegate.value.ifBlank { null },
        baseUrlDelegate.value.ifBlank { null },
        if (provider.protocolChosen) protocolDelegate.value else null,
        keyDelegate.value.ifBlank { null },
        false,
        isDefaultDelegate.value,
    )
    // Reached only if saveSetup returns, so a throwing save leaves the entered key in the form.
    keyDelegate.value = ""
}
