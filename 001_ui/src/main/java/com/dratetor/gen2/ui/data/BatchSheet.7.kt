package com.dratetor.gen2.ui.data

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import com.dratetor.gen2.ui.keys.ShortcutLayer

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
            batchSheetBody(update, results, screen, requestClose, save, model, saving, saveError, loadError)
        }
    }
}

private fun discardAndClose(
    onClose: () -> Unit,
    discarding: MutableState<Boolean>,
) {
    // The discarding flag is cleared before onClose runs, so it is already false by the time the
    // close callback acts.
    discarding.value = false
    onClose()
}

private fun columnHeader(column: SheetColumn): CharSequence = column.header

/** One lazy item per sheet row, keyed by its row index. */
private fun LazyListScope.sheetRows(
    sheet: SheetModel,
    widths: List<Dp>,
    onPasteRefused: (String) -> Unit,
) {
    // Keys are row positions, so an item's identity follows its index rather than its content.
    items(sheet.rowCount, key = { it }) { r ->
        SheetRow(sheet, r, widths, onPasteRefused)
    }
}

private fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.headerDescription(
    text: String,
    hint: String,
) {
    // For example, text "Qty" with hint "sort" reads "Qty, sort".
    contentDescription = "$text, $hint"
}

private fun moveCell(
    sheet: SheetModel,
    r: Int,
    c: Int,
    step: Int,
    vertical: Boolean,
) {
    if (vertical) sheet.moveVertically(r, c, step) else sheet.move(r, c, step)
}

private fun focusChanged(
    focused: MutableState<Boolean>,
    focus: androidx.compose.ui.focus.FocusState,
) {
    focused.value = focus.isFocused
}

private fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.cellDescription(
    column: SheetColumn,
    r: Int,
) {
    // Rows are zero-based here, so row 0 is announced as "row 1".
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
    // Each choice updates both the field's own text state and the sheet cell, so what is shown and
    // what is stored stay the same. The cursor goes to the end of the chosen text.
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
