package com.dratetor.gen2.ui.scout

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dratetor.gen2.ui.common.Notices

/**
 * Runs the action of the open naming prompt and closes the prompt
 * when that action succeeds.
 */
private suspend fun saveNaming(
    mode: Naming,
    saved: String?,
    name: String,
    draft: Draft,
    stateDelegate: State<ScoutUiState>,
    viewModel: ScoutViewModel,
    notices: Notices?,
    host: ScoutHost,
    namingDelegate: MutableState<Pair<Naming, String>?>
) {
    val ok = when (mode) {
        Naming.SAVE ->
            keep(viewModel, notices, saved, host, saved, name, draft.toDefinition())
        Naming.SAVE_AS ->
            keep(viewModel, notices, saved, host, null, name, draft.toDefinition())
        // A rename keeps the baseline definition, not the draft, so unsaved edits are not stored
        // with the new name.
        Naming.RENAME ->
            keep(
                viewModel, notices, saved, host,
                saved, name, stateDelegate.value.baseline
            )
    }
    // If the action fails, the prompt stays open with the typed name.
    if (ok) namingDelegate.value = null
}
