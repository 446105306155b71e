/*
 * Holds the assistant settings record and the dialog that edits them. AssistantSettingsDialog
 * reads vm.settings, keeps one provider choice and per-provider form fields in remembered state,
 * and rebuilds those fields whenever the chosen provider or its saved setup changes. Each button
 * hands its suspend work to act, which launches it in the dialog's coroutine scope and reports
 * through three shared states: working, error and note. ModelField is the model box, with a
 * suggestion menu and an optional button that fetches a model list. The data-access radios change
 * the stored access level at once and go back to the old choice if that fails.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.auth.PasswordField
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * Defaults give empty lists, keys kept and read access. The dialog treats only the exact string
 * "WRITE" as allowing changes, so any other access value shows as read only.
 */
@Serializable
data class AssistantSettings(
    val providers: List<AiProvider> = emptyList(),
    val setups: List<AiSetup> = emptyList(),
    val keysKept: Boolean = true,
    val access: String = "READ"
)

/**
 * Set up the AI provider: pick it, paste its key, pick the model, and choose what the assistant may do with the data.
 */
@Composable
fun AssistantSettingsDialog(vm: AssistantViewModel, onClose: () -> Unit) {
    /**
     * Null until loaded; the dialog shows a spinner until then.
     */
    val settings = vm.settings
    val scope = rememberCoroutineScope()
    val providers = settings?.providers.orEmpty()
    /**
     * The first choice comes from vm.provider, then from the setup marked default, then from the
     * first provider, and is null if none exist. The remember has no key, so a later reload of
     * settings does not move the selection.
     */
    val provider = remember { mutableStateOf(vm.provider ?: settings?.setups?.firstOrNull { it.isDefault }?.provider ?: providers.firstOrNull()?.id) }
    val current = providers.firstOrNull { it.id == provider.value }
    val setup = settings?.setups?.firstOrNull { it.provider == provider.value }
    /**
     * Keyed on the provider, so a pasted key is cleared on switching; a saved key is never loaded
     * back into the field.
     */
    val apiKey = remember(provider.value) { mutableStateOf("") }
    /**
     * Keyed on the setup as well, so when settings reload after a save the fields reset to what
     * was stored. The model falls back from the saved model to the provider's first model, then to
     * an empty string.
     */
    val model = remember(provider.value, setup) { mutableStateOf(setup?.model ?: current?.models?.firstOrNull() ?: "") }
    val baseUrl = remember(provider.value, setup) { mutableStateOf(setup?.baseUrl ?: "") }
    val protocol = remember(provider.value, setup) { mutableStateOf(setup?.protocol ?: "OPENAI") }
    /**
     * A provider with no saved setup starts checked only when no setups exist at all. For example,
     * with no setups it is true; with one setup for another provider it is false.
     */
    val startThisOne = remember(provider.value, setup) { mutableStateOf(setup?.isDefault ?: settings?.setups.isNullOrEmpty()) }
    /**
     * Null means no list has been fetched, and the field then uses the provider's own models.
     * Being keyed on the provider, a fetched list is dropped on switching.
     */
    val models = remember(provider.value) { mutableStateOf<List<String>?>(null) }
    /**
     * This one busy flag, shared by every action, disables save, remove and the access radios
     * while any step runs.
     */
    val working = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    /**
     * Keyed on the stored access, so the radios follow it after each reload.
     */
    val tools = remember(settings?.access) { mutableStateOf(settings?.access == "WRITE") }

    /**
     * Selection is off for the dialog as a whole and turned back on for the body, so body text can
     * be selected.
     */
    DisableSelection {
        AlertDialog(
            onDismissRequest = onClose,
            confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
            title = { Text("Assistant settings") },
            text = {
                SelectionContainer {
                    // The height cap plus scrolling keeps a long form inside the dialog.
                    Column(
                        Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        if (settings == null) {
                            CircularProgressIndicator(Modifier.size(24.dp))
                            // Leaves the column early while loading; below this, settings is
                            // smart-cast to non-null.
                            return@Column
                        }
                        Text("AI provider", style = MaterialTheme.typography.titleSmall)
                        val providerValue = provider.value ?: ""
                        // A default setup's label wins over a saved key's. For example, a setup
                        // with both isDefault and hasKey reads "name · default".
                        val providerOptions = providers.map { p ->
                            val saved = settings.setups.firstOrNull { it.provider == p.id }
                            SelectOption(
                                p.id,
                                p.name + when {
                                    saved?.isDefault == true -> " \u00b7 default"
                                    saved?.hasKey == true -> " \u00b7 key saved"
                                    else -> ""
                                },
                            )
                        }
                        // A new provider clears the old message; the keyed states above reset
                        // themselves.
                        SelectField("Provider", providerValue, providerOptions, { value -> provider.value = value; error.value = null; note.value = null }, Modifier.fillMaxWidth())
                        current?.note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        // With no providers, or an unknown id, only messages and the data section
                        // appear.
                        if (current != null) {
                            if (current.urlGiven) {
                                OutlinedTextField(
                                    baseUrl.value, { baseUrl.value = it },
                                    label = { Text("Base URL") },
                                    placeholder = { Text(current.urlHint ?: "") },
                                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                                )
                            }
                            // Each row is selectable with the radio's own onClick null, so the
                            // whole row is one touch target and one accessibility node.
                            if (current.protocolChosen) {
                                Text("It takes requests as", style = MaterialTheme.typography.bodyMedium)
                                listOf("OPENAI" to "OpenAI Chat Completions", "ANTHROPIC" to "Anthropic Messages").forEach { (value, label) ->
                                    Row(Modifier.fillMaxWidth().selectable(selected = protocol.value == value, onClick = { protocol.value = value }, role = Role.RadioButton), verticalAlignment = Alignment.CenterVertically) {
                                        RadioButton(selected = protocol.value == value, onClick = null)
                                        Text(label, Modifier.padding(start = 8.dp))
                                    }
                                }
                            }

                            // When a key is saved, the placeholder shows its hint, or an ellipsis
                            // if the hint is null.
                            PasswordField(
                                apiKey.value, { apiKey.value = it }, Modifier.fillMaxWidth(),
                                label = { Text(if (current.keyRequired) "API key" else "API key (if it needs one)") },
                                placeholder = {
                                    Text(
                                        if (setup?.hasKey == true) "Saved (" + (setup.keyHint ?: "\u2026") + "). Paste a new one to replace it."
                                        else "Paste your key",
                                    )
                                },
                            )
                            // keyHelp is used as the link's URL, so the line is hidden when it is
                            // empty.
                            if (current.keyHelp.isNotEmpty()) {
                                val link = SpanStyle(MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline)
                                Text(buildAnnotatedString {
                                    append("Your key is encrypted before TickTalk keeps it, and never shown again. ")
                                    withLink(LinkAnnotation.Url(current.keyHelp, TextLinkStyles(link))) { append("Get a " + current.name + " key") }
                                }, style = MaterialTheme.typography.bodySmall)
                            }
                            if (!settings.keysKept) {
                                Text("TickTalk cannot keep API keys yet: its assistant key is not set. Ask whoever runs it.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                            }

                            // Listing needs a saved key unless none is required, so a pasted but
                            // unsaved key does not enable it. A fetch shows no success note.
                            ModelField(model.value, { model.value = it }, models.value ?: current.models,
                                canList = current.listsModels && (setup?.hasKey == true || !current.keyRequired),
                                onList = { act(scope, working, error, note) { loadListedModels(vm, current, models) } })

                            Row(Modifier.fillMaxWidth().selectable(selected = startThisOne.value, onClick = { startThisOne.value = !startThisOne.value }, role = Role.Checkbox), verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(startThisOne.value, null); Text("Use for new chats", Modifier.padding(start = 8.dp))
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                // For example, a provider that requires a key, with no setup and a
                                // blank field, cannot be saved; once a setup exists, saving works
                                // without a new key.
                                val canSave = !working.value && (apiKey.value.isNotBlank() || setup != null || !current.keyRequired)
                                TextButton(onClick = { act(scope, working, error, note, "Saved.") { saveProviderSetup(vm, current, model, baseUrl, protocol, apiKey, startThisOne) } }, enabled = canSave) {
                                    Text("Save " + current.name)
                                }
                                // Shown only when this provider has a saved setup.
                                if (setup != null) TextButton(onClick = { act(scope, working, error, note, "Removed.") { deleteProviderSetup(vm, current) } }, enabled = !working.value) { Text("Remove key") }
                                if (working.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                note.value?.let { Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.primary); Text(it) }
                            }
                        }
                        // Sits outside the provider block, so errors still show when no provider
                        // is selected.
                        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

                        HorizontalDivider()
                        Text("TickTalk data", style = MaterialTheme.typography.titleSmall)
                        // Clicking the current choice does nothing. Otherwise the radio moves at
                        // once and applyChanges runs; on any exception, including a cancellation,
                        // it moves back and rethrows, so act reports the message or lets the
                        // cancellation pass.
                        listOf(
                            false to "Read only",
                            true to "Read and change: each change is shown first, and made only when you press Confirm",
                        ).forEach { (write, label) ->
                            Row(Modifier.fillMaxWidth().selectable(selected = tools.value == write, onClick = {
                                if (tools.value != write) { tools.value = write; act(scope, working, error, note) { try { applyChanges(vm, write) } catch (e: Exception) { tools.value = !write; throw e } } }
                            }, enabled = !working.value, role = Role.RadioButton), verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(selected = tools.value == write, onClick = null)
                                Text(label, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                        Text(
                            "The assistant works as you, in the company you are signed in to, with exactly your access. What it reads goes to the provider you choose, under your agreement with them.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            },
        )
    }
}

/** The model: free text, with a menu of suggestions. */
@Composable
private fun ModelField(value: String, set: (String) -> Unit, options: List<String>, canList: Boolean, onList: () -> Unit) {
    // Whether the suggestion menu is open.
    val open = remember { mutableStateOf(false) }
    Column {
        OutlinedTextField(
            value = value, onValueChange = set, label = { Text("Model") },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            trailingIcon = {
                Row {
                    // Offered only when there is something to suggest.
                    if (options.isNotEmpty()) TextButton(onClick = { open.value = true }) { Text("Suggestions") }
                    if (canList) IconButton(onClick = onList) { Icon(Icons.Default.Refresh, "List models") }
                }
            },
        )
        AppMenu(open.value, { open.value = false }) {
            // At most 200 entries are shown; picking one fills the field and closes the menu.
            options.take(200).forEach { candidate ->
                DropdownMenuItem(text = { Text(candidate) }, onClick = { set(candidate); open.value = false })
            }
        }
    }
}

/** Runs a step in the background, marking it busy, then shows its result or its error. */
private fun act(
    scope: CoroutineScope,
    working: MutableState<Boolean>, error: MutableState<String?>, note: MutableState<String?>,
    ok: String? = null, block: suspend () -> Unit,
) {
    // Set before launching, so buttons disable on the same frame and an old message is cleared.
    working.value = true; error.value = null; note.value = null
    scope.launch {
        // A cancellation, such as the scope ending when the dialog leaves composition, is rethrown
        // rather than shown as an error. Other failures show their message, or a fallback when
        // there is none, and finally clears the busy flag either way.
        try {
            // The note is set only after success; with ok left null it stays empty.
            block(); note.value = ok
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { error.value = e.message ?: "That could not be saved." }
        finally { working.value = false }
    }
}
