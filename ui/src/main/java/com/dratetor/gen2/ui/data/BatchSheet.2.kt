/*
 * Shows a batch sheet dialog that loads a sheet from TransferApi once, lets the user edit rows,
 * clear params or clear cells, and then either saves the edits or just closes. All state lives in
 * remembered holders: model holds the SheetModel and is replaced by a new copy on each change,
 * while loadError, saveError, saving and discarding drive the error text, the save button and the
 * discard prompt. Every close goes through requestClose, which does nothing while a save runs and
 * asks for confirmation when the model reports edits. Save calls the API only for updates; other
 * sheets simply close.
 */
package com.dratetor.gen2.ui.data

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.common.LocalNotices
import com.dratetor.gen2.ui.guard.GuardEdits
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * A non-null results is passed to loadSheet, makes the sheet an update, shows all rows and changes
 * the save button's label.
 */
@Composable
fun BatchSheet(screen: ExportScreen, request: BatchRequest, results: String? = null, onClose: () -> Unit) {
    val api: TransferApi = koinInject()
    // App-wide scope that saving runs in.
    val appScope: CoroutineScope = koinInject()
    val notices = LocalNotices.current
    val model = remember { mutableStateOf<SheetModel?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val saveError = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val discarding = remember { mutableStateOf(false) }

    // Results from an earlier check also make this an update.
    val update = request.update || results != null

    // Loads the sheet once: the requested PIDs when updating, none otherwise,
    // together with any earlier results.
    LaunchedEffect(Unit) {
        try {
            // PIDs are sent only when request.update is set, so a sheet that is an update only
            // because results is non-null loads with an empty PID list.
            val pids = if (request.update) request.pids else emptyList()
            val sheet = api.loadSheet(screen, pids, results)
            // model stays null until this succeeds, and that keeps the save button disabled.
            model.value = SheetModel(sheet = sheet, update = update)
        } catch (e: ServerException) {
            // Only ServerException is caught here; model then stays null and the grid receives the
            // message as loadError.
            loadError.value = e.message
        }
    }

    // The lambda reads the current model on each check, and a model that has not loaded yet counts
    // as not dirty.
    GuardEdits(dirty = { model.value?.edited ?: false }, onLeave = onClose)

    // Closing with typed values means losing them. Ask first.
    val requestClose: () -> Unit = remember(onClose) {
        {
            // While a save runs, every close request is ignored, including dismiss requests from
            // the dialog itself.
            if (!saving.value) {
                if (model.value?.edited == true) discarding.value = true else onClose()
            }
        }
    }

    // Updates are saved in the app scope and the sheet stays open; other
    // sheets just close.
    val save: () -> Unit = remember(update, appScope, screen, api, notices, onClose) {
        {
            if (update) {
                val m = model.value
                if (m != null) {
                    saving.value = true
                    saveError.value = null
                    // The edit is built from the snapshot m before launching, so changes typed
                    // while the save runs are not sent in this call.
                    val edit = SheetEdit(m.editedRows(), m.clearedParams, m.edits)
                    // The save is launched in the injected app scope rather than a composition
                    // scope.
                    appScope.launch {
                        try {
                            api.saveSheet(screen, edit)
                            // Clears dirty only for what the snapshot held when the save started,
                            // keeping edits made while it ran.
                            model.value?.let { cur -> model.value = cur.copy(dirty = cur.dirty - m.dirty) }
                            // The notice is posted only after saveSheet returns without throwing.
                            notices.saveLanded()
                        } catch (e: ServerException) {
                            saveError.value = e.message
                        } finally {
                            // saving is reset both after success and after a ServerException,
                            // which re-enables the save button.
                            saving.value = false
                        }
                    }
                }
            } else {
                onClose()
            }
        }
    }

    AppDialog(
        onDismissRequest = requestClose,
        // Not dismissed by tapping outside; the card sets its own width.
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Card(Modifier.fillMaxWidth(0.88f)) {
            Column(Modifier.sheetDialogContent().testTag(TestTag.BATCH_SHEET)) {
              // The table scrolls sideways inside the dialog.
              BoxWithConstraints(Modifier.fillMaxWidth()) {
                // onEdit ignores keys that are not integers: key "3" edits row 3, while a
                // non-numeric key changes nothing.
                SheetGrid(
                    model = model,
                    sheet = screen,
                    test = update,
                    onEdit = { key, value ->
                        val rowIndex = key.toIntOrNull() ?: return@SheetGrid
                        model.value?.let { model.value = it.edit(rowIndex, value) }
                    },
                    loadError = loadError.value,
                    showAll = results != null,
                    onClearParam = { param ->
                        model.value?.let {
                            // Clearing a param drops any earlier save error.
                            saveError.value = null
                            model.value = it.clearParam(param)
                        }
                    },
                    onClearCell = { rowIndex ->
                        model.value?.let {
                            // Clearing a cell drops any earlier save error.
                            saveError.value = null
                            model.value = it.clearCell(rowIndex)
                        }
                    },
                    // Width follows the dialog, height is capped at 80% of it.
                    modifier = Modifier.requiredWidth(maxWidth).heightIn(max = maxHeight * 0.8f),
                )
              }
                // A failed save shows its message above the buttons.
                saveError.value?.let { Text(it) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)) {
                    TextButton(onClick = requestClose) { Text("Close") }
                    // Enabled once the model has loaded; for updates it is also disabled while
                    // saving, while a non-update "Done" never waits on saving.
                    Button(
                        onClick = save,
                        enabled = model.value != null && (!update || !saving.value),
                    ) {
                        Text(
                            when {
                                // Checked first, because a non-null results also makes update
                                // true.
                                results != null -> "Save to Data log"
                                update -> "Save"
                                else -> "Done"
                            },
                        )
                    }
                }
            }
        }
    }

    // Asks before throwing away what was typed.
    ConfirmDialog(
        visible = discarding.value,
        title = "Discard this sheet?",
        body = "What you typed has not been saved and will be lost.",
        confirm = "Discard",
        dismiss = "Keep editing",
        destructive = true,
        onConfirm = {
            discarding.value = false
            onClose()
        },
        onDismiss = { discarding.value = false },
    )
}
