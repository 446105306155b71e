/*
 * Shows a full-window dialog in which many records are edited as a grid and then saved in one
 * batch. BatchSheet loads a SheetModel from TransferApi once and keeps the load error, save error,
 * saving and discard flags in Compose MutableStates. It hands those states down through
 * batchSheetLayer and BatchSheetBody to the buttons, the alerts and Grid. Grid lays out a header
 * row over one lazy SheetRow per row, and each SheetCellBox is a text field that writes every
 * edit, paste and picked suggestion into the shared SheetModel. A cell move sets the model's
 * focusTarget: Grid scrolls that row into view, and the matching cell then takes focus and clears
 * the target.
 */
package com.dratetor.gen2.ui.data

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.common.LocalNotices
import com.dratetor.gen2.ui.guard.GuardEdits
import kotlinx.coroutines.CoroutineScope
import org.koin.compose.koinInject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.height
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.placeCursorAtEnd
import androidx.compose.foundation.text.input.selectAll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.window.PopupProperties
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.keys.typedIn
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.State
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.shortcut
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.Surface
import com.dratetor.gen2.ui.keys.ShortcutLayer

/**
 * Width per unit that SheetModel.width reports. A column of width 10 gets 10 × 8dp + 16dp = 96dp.
 */
private val CH: Dp = 8.dp
/**
 * Width of the leading row-number column. Grid starts the total row width from it, so the header
 * and the rows line up.
 */
private val ROW_NUMBER_WIDTH: Dp = 48.dp
/**
 * Most choice suggestions shown under a cell at once.
 */
private const val SUGGESTIONS = 8

/**
 * The batch sheet of [screen]: a grid of the records [request] names (an update) or of blank
 * rows (a create), loaded from the server and saved as a CSV import. [results] opens the rows of
 * an earlier import's results instead.
 */
@Composable
fun BatchSheet(screen: ExportScreen, request: BatchRequest, results: String? = null, onClose: () -> Unit) {
    val api: TransferApi = koinInject()
    // App-wide scope that saving runs in.
    val appScope: CoroutineScope = koinInject()
    val notices = LocalNotices.current
    // Null until loadSheet returns. The spinner, the Save button and the close request all check
    // it.
    val model = remember { mutableStateOf<SheetModel?>(null) }
    // Set only when loading throws ServerException. Once it is set, the spinner is hidden and no
    // grid is shown.
    val loadError = remember { mutableStateOf<String?>(null) }
    // Shown as a dismissable alert above the grid. Grid also sets it when a paste is refused.
    val saveError = remember { mutableStateOf<String?>(null) }
    // True once a save is launched. While it is true, Cancel and Save are disabled and close
    // requests are ignored. It is handed to saveBatchSheet along with saveError.
    val saving = remember { mutableStateOf(false) }
    // True while the discard ConfirmDialog below is open.
    val discarding = remember { mutableStateOf(false) }

    // Results from an earlier check also make this an update.
    val update = request.update || results != null

    // Loads the sheet once: the requested PIDs when updating, none otherwise,
    // together with any earlier results.
    LaunchedEffect(Unit) {
        try {
            // A create starts with no PIDs even if the request carries some. Results are passed
            // through in either case.
            val pids = if (request.update) request.pids else emptyList()
            val sheet = api.loadSheet(screen, pids, results)
            // The derived update flag is used here, so a results sheet is built as an update even
            // when request.update is false.
            model.value = SheetModel(sheet, update = update)
        } catch (e: ServerException) {
            // Only ServerException is turned into an alert. Because the effect runs once, loading
            // ends here for good.
            loadError.value = e.message
        }
    }

    // GuardEdits gets a lambda, so edited is read each time it is checked rather than once.
    // Nothing counts as edited before the sheet loads.
    GuardEdits({ model.value?.edited ?: false }, onClose)

    // Remembered per onClose so the same lambda is passed down on each recomposition. It reads the
    // states when it is called, not when it is created.
    val requestClose: () -> Unit = remember(onClose) { { batchSheetCloseRequest(onClose, saving, model, discarding) } }
    // The keys are the plain captured values. The MutableStates are passed as objects and read
    // only when Save runs, so they need not be keys.
    val save: () -> Unit = remember(update, appScope, screen, api, notices, onClose) {
        { batchSheetSave(update, appScope, model, saveError, saving, screen, api, notices, onClose) }
    }

    // The dialog's own dismiss, such as a back press, goes through requestClose, so it meets the
    // same saving and edited checks as Cancel.
    AppDialog(
        onDismissRequest = requestClose,
        // Not dismissed by tapping outside; the sheet fills the window.
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        batchSheetLayer(update, results, screen, requestClose, save, model, saving, saveError, loadError)
    }

    // Asks before throwing away what was typed.
    ConfirmDialog(
        open = discarding.value,
        title = "Discard this sheet?",
        body = "What you typed has not been saved and will be lost.",
        confirmLabel = "Discard",
        cancelLabel = "Keep editing",
        destructive = true,
        onConfirm = { discardAndClose(onClose, discarding) },
        onDismiss = { discarding.value = false },
    )
}

// Body of the batch sheet: action row, guidance text, error alerts,
// loading indicator and the sheet grid.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BatchSheetBody(
    update: Boolean,
    results: String?,
    screen: ExportScreen,
    requestClose: () -> Unit,
    save: () -> Unit,
    model: MutableState<SheetModel?>,
    saving: MutableState<Boolean>,
    saveError: MutableState<String?>,
    loadError: MutableState<String?>,
) {
    Column(Modifier.fillMaxSize()) {
        // FlowRow lets the title and the buttons wrap onto more lines when the window is narrow.
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            batchSheetButtons(update, screen, requestClose, save, model, saving)
        }
        HorizontalDivider()
        val sheet = model.value
        if (sheet != null) {
            // Guidance appears only once the sheet has loaded, because it names the sheet's key
            // columns.
            Text(
                text = guidance(sheet, update, results != null),
                modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        saveError.value?.let {
            Box(Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)) {
                // The remembered clearing lambda makes the save alert dismissable. The load alert
                // below is given no dismiss action.
                Alert(it, AlertKind.ERROR, remember { { saveError.value = null } })
            }
        }
        loadError.value?.let {
            Box(Modifier.padding(16.dp)) {
                Alert(it, AlertKind.ERROR)
            }
        }
        // Spinner only while there is neither a sheet nor a load error.
        if (sheet == null && loadError.value == null) {
            CircularProgressIndicator(Modifier.padding(24.dp).size(24.dp))
        }
        if (sheet != null) {
            // weight(1f) gives the grid all the height the rows above leave. A refused paste is
            // reported as a save error.
            Grid(
                sheet,
                remember { { message: String -> saveError.value = message } },
                Modifier.weight(1f).padding(16.dp).padding(top = 0.dp),
            )
        }
    }
}

// The guidance text for the batch sheet and the grid that lays out its header row and scrolling rows.
// Used here, declared elsewhere in this file:
//   private fun HeaderCell(text: String, width: Dp, hint: String?)
//   private fun columnHeader(column: SheetColumn): CharSequence
//   private fun LazyListScope.sheetRows(sheet: SheetModel, widths: List<Dp>, onPasteRefused: (String) -> Unit)
private fun guidance(
    sheet: SheetModel,
    update: Boolean,
    results: Boolean,
) = buildString {
    // Headers of the key columns, joined by commas. For key columns PID and Code this gives "PID,
    // Code". With no key columns it is empty, and the key sentences are left out.
    val keys = sheet.columns.filter { it.key }.joinToString(", ") { columnHeader(it) }
    // Three texts: an update from earlier results, an update from the list's page, or a create.
    if (update) {
        if (results) {
            append(
                "The rows of the import's results. A skipped row is sent again on Save: " +
                    "put right what its Reason says. The others are sent only when changed" +
                    (if (keys.isEmpty()) "" else ", and are found by $keys, so it cannot be changed here") + ". ",
            )
        } else {
            append("The rows of the list's page. ")
            if (keys.isNotEmpty()) append("Rows are found by $keys, so it cannot be changed here. ")
        }
    } else {
        append("A row per record. ")
        if (keys.isNotEmpty()) append("A row whose $keys another record already has updates that record. ")
    }
    // Appended in every case.
    append("A blank cell changes nothing. Saved, the sheet is uploaded as a CSV and read in the background, and what became of each row will be in your messages.")
}

/** The whole sheet: a header row over its lazily shown rows, scrolled sideways together. */
@Composable
private fun Grid(sheet: SheetModel, onPasteRefused: (String) -> Unit, modifier: Modifier) {
    // Each column's width follows its content, plus room for padding; measured once per sheet.
    val widths =
        remember(sheet) {
            // Keyed on the sheet object, so widths are not measured again as cells are edited,
            // only when a different SheetModel arrives.
            sheet.columns.indices.map { c -> CH * sheet.width(c) + 16.dp }
        }
    // Row-number width plus every column width. The header Row and the LazyColumn both get exactly
    // this width, so their cells line up under the shared horizontal scroll.
    val total = widths.fold(ROW_NUMBER_WIDTH, Dp::plus)
    // One horizontal scroll drives the header and the rows together.
    val scrollX = rememberScrollState()
    // Only the LazyColumn scrolls vertically, so the header stays in place while the rows move.
    val scrollY = rememberLazyListState()
    val grid = MaterialTheme.colorScheme.outlineVariant

    // Read during composition, so a new focusTarget restarts the scroll effect below.
    val focus = sheet.focusTarget
    // Brings the focused row into view unless it is already shown above the last, possibly partial, row.
    val scroll =
        remember<suspend CoroutineScope.() -> Unit>(focus, scrollY) {
            {
                if (focus != null) {
                    // Indices of the rows now laid out, including partly visible ones.
                    val shown = scrollY.layoutInfo.visibleItemsInfo.map { it.index }
                    // With rows 0–9 shown (size 10) and focus on row 9, the last and possibly
                    // cut-off row, the list scrolls to 9 − 10 + 2 = 1, leaving row 9 second from
                    // the bottom. Focus on row 5 with rows 10–19 shown gives −3, which is clamped
                    // to 0.
                    if (focus.row !in shown.dropLast(1)) scrollY.scrollToItem((focus.row - shown.size + 2).coerceAtLeast(0))
                }
            }
        }
    // Keyed on focus, so the effect reruns each time the target changes. When the target becomes
    // null, the block does nothing.
    LaunchedEffect(focus, scroll)

    // Outline around the whole grid. Each cell draws its own thin border.
    Box(modifier.border(BorderStroke(1.dp, grid))) {
        // The rows take the height the header leaves.
        Column(
            Modifier.fillMaxHeight().horizontalScroll(scrollX),
        ) {
            Row(
                Modifier.width(total).background(MaterialTheme.colorScheme.surfaceContainerHigh),
            ) {
                // Empty header over the row-number column, which keeps the other headers over
                // their cells.
                HeaderCell("", ROW_NUMBER_WIDTH, hint = null)
                sheet.columns.forEachIndexed { c, column ->
                    val hint =
                        when {
                            // Read-only takes precedence over key when a column is both.
                            column.readOnly -> "Read past on upload"
                            column.key -> "Rows are found by this column"
                            else -> null
                        }
                    // Required columns get a trailing asterisk, which is also read out in the
                    // header's description.
                    HeaderCell(column.header + if (column.required) " *" else "", widths[c], hint)
                }
            }
            LazyColumn(
                Modifier.width(total).weight(1f),
                scrollY,
            ) {
                sheetRows(sheet, widths, onPasteRefused)
            }
        }
    }
}

@Composable
private fun HeaderCell(text: String, width: Dp, hint: String?) {
    // The padding sits inside the fixed width, so the text gets 16dp less than the column. Grid
    // adds 16dp to each width for this.
    val base = Modifier
        .width(width)
        .padding(horizontal = 8.dp, vertical = 6.dp)
    // Only headers with a defined hint get an accessibility description.
    val modifier = if (hint != null) {
        // Joins header and hint, giving for example "Code *. Rows are found by this column".
        base.semantics { contentDescription = "$text. $hint" }
    } else {
        base
    }
    // One line only, whatever the header's length. Column widths come from SheetModel.width, not
    // from measuring this text.
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        modifier = modifier,
    )
}

@Composable
private fun SheetRow(
    sheet: SheetModel,
    r: Int,
    widths: List<Dp>,
    onPasteRefused: (String) -> Unit,
) {
    // Rows with no recorded version use 0. Each cell uses the version as the key that rebuilds its
    // text from the model, so text the model changes outside the field shows only after that row's
    // version changes.
    val rowVersion = sheet.versions.getOrElse(r) { 0 }
    val divider = MaterialTheme.colorScheme.outlineVariant
    // Cell heights equal on every row.
    Row(
        modifier = Modifier.height(36.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Row numbers are shown 1-based. r stays 0-based everywhere else.
        Text(
            text = (r + 1).toString(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End,
            modifier = Modifier
                .width(ROW_NUMBER_WIDTH)
                .fillMaxHeight()
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .border(BorderStroke(0.5.dp, divider))
                .padding(horizontal = 8.dp, vertical = 9.dp),
        )
        // One cell per column. Each cell gets this row's version and the column's width from Grid.
        repeat(sheet.columns.size) { c -> SheetCellBox(sheet, r, c, rowVersion, widths[c], onPasteRefused) }
    }
}

@Composable
private fun SheetCellBox(
    sheet: SheetModel,
    r: Int,
    c: Int,
    version: Int,
    width: Dp,
    onPasteRefused: (String) -> Unit,
) {
    val column = sheet.columns[c]
    // The model decides editability per cell, not per column. It drives readOnly, the background
    // and whether suggestions are offered.
    val editable = sheet.editable(r, c)
    // Rebuilt from the model when the row's version changes. Otherwise the field keeps its own
    // text, and the input transformation mirrors that text into the model.
    val text = remember(version) { TextFieldState(sheet.value(r, c)) }
    // Drives the 2dp focus border and whether suggestions are shown.
    val focused = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val border = MaterialTheme.colorScheme.outlineVariant
    val primary = MaterialTheme.colorScheme.primary

    // Tab/Enter/arrows: move on from this cell.
    val move: (Int, Boolean) -> Unit = remember(sheet, r, c) {
        { dc, vertical -> moveCell(sheet, r, c, dc, vertical) }
    }

    // When this cell becomes the focus target, focus it and select its text so
    // that typing replaces it.
    val target = sheet.focusTarget
    LaunchedEffect(target) {
        // Every cell's effect restarts when the target changes, but only the cell matching the
        // live target acts.
        if (sheet.focusTarget == SheetCell(r, c)) {
            // requestFocus can throw while the requester is not yet attached. The failure is
            // ignored, and the text is still selected.
            runCatching { focus.requestFocus() }
            text.edit { selectAll() }
            // The target is cleared only here, in the matching cell. So it stays set while the row
            // is off screen, Grid can scroll the row in, and the cell takes focus once composed.
            sheet.focusTarget = null
        }
    }

    // Every edit is written to the model. A multi-cell paste (tab/newline) keeps
    // this cell's text unchanged and goes to sheet.paste; a refusal is reported
    // to onPasteRefused.
    val refused by rememberUpdatedState(onPasteRefused)
    // Rebuilt per cell position and sheet. The callback is read through refused, so a newer
    // onPasteRefused is used without rebuilding this.
    val input = remember(r, c, sheet) {
        InputTransformation {
            // raw is what inserted() reports as added between the text before this edit and the
            // text after it.
            val raw = inserted(originalText.toString(), asCharSequence().toString())
            // Only line breaks inserted: drop them and move on from this cell.
            if (raw.isNotEmpty() && raw.trim('\r', '\n').isEmpty()) {
                // Reverting drops the line break, so the cell keeps its text and the model is not
                // written.
                revertAllChanges()
                // Steps one cell forward along the row, as Tab does.
                sheet.move(r, c, 1)
                return@InputTransformation
            }
            // Text with a tab or a newline anywhere, or anything isMultiCell accepts, is treated
            // as a paste across cells starting at this one.
            if (isMultiCell(raw) || raw.contains('\t') || raw.contains('\n')) {
                revertAllChanges()
                // The field never shows the pasted text. A non-null result from paste is passed to
                // refused, and null reports nothing.
                sheet.paste(r, c, raw)?.let(refused)
            } else {
                val now = asCharSequence().toString()
                // Writes only when the text differs from the model, so an unchanged value is not
                // set again.
                if (now != sheet.value(r, c)) sheet.set(r, c, now)
            }
        }
    }

    // The box fills the row's 36dp height at the column's width. A surfaceContainer background
    // marks read-only cells.
    Box(
        Modifier
            .width(width)
            .fillMaxHeight()
            .background(if (editable) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceContainer)
            .border(BorderStroke(if (focused.value) 2.dp else 0.5.dp, if (focused.value) primary else border)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Tab, Enter and the vertical arrows are handled in onPreviewKeyEvent,
        // before the text field and the focus traversal see them. Read-only
        // cells can take focus but cannot be edited.
        BasicTextField(
            state = text,
            lineLimits = TextFieldLineLimits.SingleLine,
            inputTransformation = input,
            readOnly = !editable,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            onKeyboardAction = { move(1, false) },
            textStyle = MaterialTheme.typography.bodyMedium
                .copy(color = if (editable) MaterialTheme.colorScheme.onSurface
                              else MaterialTheme.colorScheme.onSurfaceVariant),
            cursorBrush = SolidColor(primary),
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 8.dp)
                .focusRequester(focus)
                .onFocusChanged { focused.value = it.isFocused }
                .typedIn()
                .semantics(mergeDescendants = false) {
                    // Each cell is described by its column header and 1-based row number, for
                    // example "Code, row 3".
                    cellDescription(column, r)
                }
                .onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Tab and Enter both step along the row, and Shift reverses them. Only Up and
                    // Down move between rows.
                    when (e.key) {
                        Key.Tab -> move(if (e.isShiftPressed) -1 else 1, false) // shift-tab goes back
                        Key.Enter, Key.NumPadEnter -> move(if (e.isShiftPressed) -1 else 1, false)
                        Key.DirectionDown -> move(1, true)
                        Key.DirectionUp -> move(-1, true)
                        else -> return@onPreviewKeyEvent false
                    }
                    // Returning true consumes the key, so neither the field nor focus traversal
                    // also acts on it.
                    true
                },
        )

        // ── Choice suggestions while typing ──
        if (focused.value && editable && column.choices.isNotEmpty()) {
            val current = text.text.toString()
            // Trimmed and lowercased, so an empty or blank cell matches every choice.
            val typed = current.trim().lowercase()
            // Typing "re" against Red, Green and Blue keeps Red and Green. If the cell already
            // reads "red", Red is dropped as an exact match, ignoring case. At most SUGGESTIONS
            // remain, in the order the choices are listed.
            val matches = column.choices
                .filter { it.lowercase().contains(typed) && !it.equals(current, true) }
                .take(SUGGESTIONS)
            // The popup is not focusable, so typing keeps going to the field. With an empty
            // onDismissRequest, it closes only when nothing matches or the cell loses focus.
            AppMenu(
                expanded = matches.isNotEmpty(),
                onDismissRequest = {},
                properties = PopupProperties(focusable = false),
            ) {
                // Picking a choice writes it both into the field and into the model.
                matches.forEach { s ->
                    DropdownMenuItem(
                        text = { Text(s) },
                        onClick = {
                            text.edit {
                                // Replaces the whole text, so the choice is not appended to what
                                // was typed.
                                replace(0, text.text.length, s)
                                placeCursorAtEnd()
                            }
                            sheet.set(r, c, s)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Each read/write helper below wraps one MutableState's value. Compose still tracks reads made
 * through them during composition.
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

/**
 * Returns the latest callback held by a rememberUpdatedState holder.
 */
private fun readRefused(refusedState: State<(String) -> Unit>) = refusedState.value

/** Closes the sheet, or asks for confirmation first when rows were edited; ignored while saving. */
private fun batchSheetCloseRequest(
    onClose: () -> Unit,
    savingState: MutableState<Boolean>,
    modelState: MutableState<SheetModel?>,
    discardingState: MutableState<Boolean>,
) {
    // While a save runs, the request does nothing, so neither a back press nor Cancel closes the
    // sheet mid-save.
    if (!readSaving(savingState)) {
        val current = readModel(modelState)
        // A sheet that has not loaded, or has no edits, closes at once. An edited one only opens
        // the discard dialog, and closing waits for its confirm.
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
    notices: Notices?,
    onClose: () -> Unit,
) {
    // Returns quietly before the sheet has loaded.
    val current = readModel(modelState) ?: return
    // The model picks the rows to send. An empty pick stops here with a message worded for update
    // or create.
    val toSend = current.rowsToSend()
    if (toSend.isEmpty()) {
        writeSaveError(
            saveErrorState,
            if (update) "Nothing to save: no row has been changed."
            else "Nothing to save: every row is blank.",
        )
        return
    }
    // saving is set and the old error cleared before the coroutine starts, so the buttons disable
    // at once and a second Save cannot start another upload.
    writeSaving(savingState, true)
    writeSaveError(saveErrorState, null)
    // Runs in appScope, not a scope bound to this composition, so closing the dialog does not
    // cancel the upload. saveBatchSheet gets the save states to report back through.
    appScope.launch {
        saveBatchSheet(
            screen = screen,
            update = update,
            api = api,
            sheet = current,
            rows = toSend,
            notices = notices,
            onClose = onClose,
            saveError = saveErrorState,
            saving = savingState,
        )
    }
}

@Composable
private fun RowScope.batchSheetSaveLabel(savingState: MutableState<Boolean>) {
    // The label follows saving, reading "Saving…" while a save runs.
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
    // weight(1f) lets the title take the rest of its line in the FlowRow, which pushes the buttons
    // to the end.
    Text(
        "Batch ${if (update) "update" else "create"}: ${screen.label}",
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.weight(1f),
    )
    val sheet = readModel(modelState)
    // Fill down all appears only once a sheet exists. Its click and its shortcut both use the
    // model's fillDownAll, remembered per model.
    sheet?.let { current ->
        TextButton(
            onClick = remember(current) { current::fillDownAll },
            modifier = Modifier.shortcut(remember(current) { current::fillDownAll }),
        ) {
            Text("Fill down all")
        }
    }
    // Cancel goes through requestClose, so an edited sheet still asks before closing.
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

/**
 * Sets the message shown in the save alert above the grid.
 */
private fun batchSheetReportSaveError(saveErrorState: MutableState<String?>, message: String) {
    writeSaveError(saveErrorState, message)
}

/** Shortcuts + surface wrapper around the sheet body. */
@Composable
private fun batchSheetLayer(
    update: Boolean,
    results: String?,
    screen: ExportScreen,
    requestClose: () -> Unit,
    save: () -> Unit,
    model: MutableState<SheetModel?>,
    saving: MutableState<Boolean>,
    saveError: MutableState<String?>,
    loadError: MutableState<String?>,
) {
    // ShortcutLayer brackets the sheet so its key shortcuts apply; the Surface
    // fills the available space with the theme's surface colour.
    ShortcutLayer {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            BatchSheetBody(update, results, screen, requestClose, save, model, saving, saveError, loadError)
        }
    }
}

private fun discardAndClose(
    onClose: () -> Unit,
    discarding: MutableState<Boolean>,
) {
    // The confirm dialog is closed before onClose runs.
    discarding.value = false
    onClose()
}

/**
 * Returns the header as a CharSequence. guidance joins these into its list of key columns.
 */
private fun columnHeader(column: SheetColumn): CharSequence = column.header

/** One lazy item per sheet row, keyed by its row index. */
private fun LazyListScope.sheetRows(
    sheet: SheetModel,
    widths: List<Dp>,
    onPasteRefused: (String) -> Unit,
) {
    // Keys are row indices, so each item's remembered state follows its position, not a record.
    items(sheet.rowCount, key = { it }) { r ->
        SheetRow(sheet, r, widths, onPasteRefused)
    }
}

private fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.headerDescription(
    text: String,
    hint: String,
) {
    // Joins header and hint with a comma, for example "Code, Rows are found by this column".
    contentDescription = "$text, $hint"
}

private fun moveCell(
    sheet: SheetModel,
    r: Int,
    c: Int,
    step: Int,
    vertical: Boolean,
) {
    // Vertical steps go to moveVertically and horizontal ones to move. The key handlers pass a
    // step of +1 or −1.
    if (vertical) sheet.moveVertically(r, c, step) else sheet.move(r, c, step)
}

private fun focusChanged(
    focused: MutableState<Boolean>,
    focus: androidx.compose.ui.focus.FocusState,
) {
    // Mirrors the field's focus into focused.
    focused.value = focus.isFocused
}

private fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.cellDescription(
    column: SheetColumn,
    r: Int,
) {
    contentDescription = "${column.header}, row ${r + 1}"
}

@Composable
private fun ColumnScope.cellMenu(
    matches: List<String>,
    text: TextFieldState,
    sheet: SheetModel,
    r: Int,
    c: Int,
) {
    // Each item sets the field to the choice with the cursor at the end, and writes the same
    // choice to the model.
    matches.forEach { choice ->
        DropdownMenuItem(
            text = { Text(choice) },
            onClick = {
                text.setTextAndPlaceCursorAtEnd(choice)
                sheet.set(r, c, choice)
            },
        )
    }
}
