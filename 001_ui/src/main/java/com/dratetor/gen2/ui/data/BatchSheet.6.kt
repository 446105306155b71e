package com.dratetor.gen2.ui.data

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.shortcut
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These helpers go through .value, so reads made during composition subscribe the caller to
 * changes.
 */
private fun readModel(modelState: MutableState<SheetModel?>) = modelState.value

private fun writeModel(modelState: MutableState<SheetModel?>, value: SheetModel?) {
    modelState.value = value
}

private fun readLoadError(loadErrorState: MutableState<String?>) = loadErrorState.value

private fun writeLoadError(loadErrorState: MutableState<String?>, value: String?) {
    loadErrorState.value = value
}

private fun readSaveError(saveErrorState: MutableState<String?>) = saveErrorState.value

private fun writeSaveError(saveErrorState: MutableState<String?>, value: String?) {
    saveErrorState.value = value
}

private fun readSaving(savingState: MutableState<Boolean>) = savingState.value

private fun writeSaving(savingState: MutableState<Boolean>, value: Boolean) {
    savingState.value = value
}

private fun readDiscarding(discardingState: MutableState<Boolean>) = discardingState.value

private fun writeDiscarding(discardingState: MutableState<Boolean>, value: Boolean) {
    discardingState.value = value
}

private fun readFocused(focusedState: MutableState<Boolean>) = focusedState.value

private fun writeFocused(focusedState: MutableState<Boolean>, value: Boolean) {
    focusedState.value = value
}

private fun readRefused(refusedState: State<(String) -> Unit>) = refusedState.value

/** Closes the sheet, or asks for confirmation first when rows were edited; ignored while saving. */
private fun batchSheetCloseRequest(
    onClose: () -> Unit,
    savingState: MutableState<Boolean>,
    modelState: MutableState<SheetModel?>,
    discardingState: MutableState<Boolean>,
) {
    if (!readSaving(savingState)) {
        val current = readModel(modelState)
        // A null model has no edits to lose, so it closes at once.
        if (current != null && current.edited) writeDiscarding(discardingState, true)
        else onClose()
    }
}

private fun batchSheetSave(
    update: Boolean,
    appScope: CoroutineScope,
    modelState: MutableState<SheetModel?>,
    saveErrorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
    screen: ExportScreen,
    api: TransferApi,
    notices: Notices,
    onClose: () -> Unit,
) {
    // With no loaded sheet the save does nothing and shows no error.
    val current = readModel(modelState) ?: return
    val toSend = current.rowsToSend()
    // An empty row set is reported instead of sent, with wording that depends on the mode.
    if (toSend.isEmpty()) {
        writeSaveError(
            saveErrorState,
            if (update) "Nothing to save: no row has been changed."
            else "Nothing to save: every row is blank.",
        )
        return
    }
    // Set before launching, so a second Save or a close request made while the send runs is
    // refused.
    writeSaving(savingState, true)
    // An earlier message is cleared only once a send actually starts. The empty case above keeps
    // its own message.
    writeSaveError(saveErrorState, null)
    // The rows are computed once, above, and passed in with the model read at press time.
    appScope.launch {
        batchSheetSaveCoroutine(
            screen = screen,
            update = update,
            api = api,
            current = current,
            toSend = toSend,
            notices = notices,
            onClose = onClose,
            saveErrorState = saveErrorState,
            savingState = savingState,
        )
    }
}

@Composable
private fun RowScope.batchSheetSaveLabel(savingState: MutableState<Boolean>) {
    Text(if (readSaving(savingState)) "Saving…" else "Save")
}

@Composable
private fun FlowRowScope.batchSheetButtons(
    update: Boolean,
    screen: ExportScreen,
    requestClose: () -> Unit,
    save: () -> Unit,
    modelState: MutableState<SheetModel?>,
    savingState: MutableState<Boolean>,
) {
    Text(
        "Batch ${if (update) "update" else "create"}: ${screen.label}",
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.weight(1f),
    )
    // Read once, so the fill-down button and Save's enabled state agree within one composition.
    val sheet = readModel(modelState)
    // Keyed on the model, remember gives the click handler and shortcut one bound reference per
    // model. They stay stable across recompositions and are rebuilt when another model loads.
    sheet?.let { current ->
        TextButton(
            onClick = remember(current) { current::fillDownAll },
            modifier = Modifier.shortcut(remember(current) { current::fillDownAll }),
        ) {
            Text("Fill down all")
        }
    }
    // Disabled while saving, matching the guard in batchSheetCloseRequest.
    OutlinedButton(
        onClick = requestClose,
        enabled = !savingState.value,
        modifier = Modifier.shortcut(
            requestClose,
            enabled = !savingState.value,
            action = ShortcutAction.CANCEL,
        ),
    ) { Text("Cancel") }
    // Saving needs a loaded sheet and no save already running.
    Button(
        onClick = save,
        enabled = sheet != null && !savingState.value,
        modifier = Modifier.shortcut(
            save,
            enabled = sheet != null && !savingState.value,
            action = ShortcutAction.SAVE,
        ),
    ) { batchSheetSaveLabel(savingState) }
}

private fun batchSheetReportSaveError(saveErrorState: MutableState<String?>, message: String) {
    writeSaveError(saveErrorState, message)
}
