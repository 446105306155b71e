package com.dratetor.gen2.ui.data

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// The guidance text for the batch sheet and the grid that lays out its header row and scrolling rows.
// Used here, declared elsewhere in this file:
//   private fun HeaderCell(text: String, width: Dp, hint: String?)
//   private fun guidanceName(it: SheetColumn): CharSequence
//   private fun gridRows(sheet: SheetModel, widths: List<Dp>, onPasteRefused: (String) -> Unit, scope: LazyListScope)
private fun guidance(
    sheet: SheetModel,
    update: Boolean,
    results: Boolean,
) = buildString {
    // With no key columns, the sentences that mention keys are left out.
    val keys = sheet.columns.filter { it.key }.joinToString(", ") { guidanceName(it) }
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
    append("A blank cell changes nothing. Saved, the sheet is uploaded as a CSV and read in the background, and what became of each row will be in your messages.")
}

/** The whole sheet: a header row over its lazily shown rows, scrolled sideways together. */
@Composable
private fun Grid(sheet: SheetModel, onPasteRefused: (String) -> Unit, modifier: Modifier) {
    // Each column's width follows its content, plus room for padding; measured once per sheet.
    val widths =
        remember(sheet) {
            // e.g. a column whose width is 10 units of CH, at 8.dp each, becomes 96.dp.
            sheet.columns.indices.map { c -> CH * sheet.width(c) + 16.dp }
        }
    // Both the header and the rows take this total, row-number column included, so the cells stay
    // lined up under the one sideways scroll.
    val total = widths.fold(ROW_NUMBER_WIDTH, Dp::plus)
    // One horizontal scroll drives the header and the rows together.
    val scrollX = rememberScrollState()
    val scrollY = rememberLazyListState()
    val grid = MaterialTheme.colorScheme.outlineVariant

    val focus = sheet.focusTarget
    // Brings the focused row into view unless it is already shown above the last, possibly partial, row.
    val scroll =
        remember<suspend CoroutineScope.() -> Unit>(focus, scrollY) {
            {
                if (focus != null) {
                    // The last visible item may be cut off, so a row there still counts as out of
                    // view.
                    val shown = scrollY.layoutInfo.visibleItemsInfo.map { it.index }
                    // Scrolls so the focused row lands in the last fully shown slot: with 10 rows
                    // shown and focus on row 30, row 22 goes to the top and row 30 sits in slot 8.
                    // Near the top the index is held at 0.
                    if (focus.row !in shown.dropLast(1)) scrollY.scrollToItem((focus.row - shown.size + 2).coerceAtLeast(0))
                }
            }
        }
    // The scroll block is the effect's body, and it runs again each time the focus target changes.
    LaunchedEffect(focus, scroll)

    Box(modifier.border(BorderStroke(1.dp, grid))) {
        // The rows take the height the header leaves.
        Column(
            Modifier.fillMaxHeight().horizontalScroll(scrollX),
        ) {
            Row(
                Modifier.width(total).background(MaterialTheme.colorScheme.surfaceContainerHigh),
            ) {
                // A blank cell over the row-number column keeps the headers lined up with their
                // cells.
                HeaderCell("", ROW_NUMBER_WIDTH, hint = null)
                sheet.columns.forEachIndexed { c, column ->
                    val hint =
                        when {
                            // The read-only hint comes first, so a read-only key column shows only
                            // that hint.
                            column.readOnly -> "Read past on upload"
                            column.key -> "Rows are found by this column"
                            else -> null
                        }
                    HeaderCell(column.header + if (column.required) " *" else "", widths[c], hint)
                }
            }
            LazyColumn(
                Modifier.width(total).weight(1f),
                scrollY,
            ) {
                gridRows(sheet, widths, onPasteRefused, this)
            }
        }
    }
}

private val CH = (CELL_WIDTH / 12).dp

private val ROW_NUMBER_WIDTH = 24.dp
