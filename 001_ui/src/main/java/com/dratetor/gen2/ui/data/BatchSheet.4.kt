package com.dratetor.gen2.ui.data

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The row-number gutter is this fixed width regardless of how many digits the row count needs. */
private val ROW_NUMBER_WIDTH: Dp = 0.dp

@Composable
private fun HeaderCell(text: String, width: Dp, hint: String?) {
    val base = Modifier
        .width(width)
        .padding(horizontal = 8.dp, vertical = 6.dp)
    // Only headers with a defined hint get an accessibility description.
    val modifier = if (hint != null) {
        // Header text and hint are joined with a period, so "Qty" with hint "Units" is read as
        // "Qty. Units".
        base.semantics { contentDescription = "$text. $hint" }
    } else {
        base
    }
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        modifier = modifier,
    )
}

/**
 * Draws one row: the row-number gutter, then one cell per column of sheet.
 */
@Composable
private fun SheetRow(
    sheet: SheetModel,
    r: Int,
    widths: List<Dp>,
    onPasteRefused: (String) -> Unit,
) {
    // A row past the end of versions falls back to version 0 instead of throwing, and every cell
    // in the row gets that same value.
    val orderVersion = sheet.versions.getOrElse(r) { 0 }
    val divider = MaterialTheme.colorScheme.outlineVariant
    // Cell heights equal on every row.
    Row(
        modifier = Modifier.height(36.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Row numbers are shown 1-based, so row index 0 displays as "1".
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
        // widths is indexed by column, so it must hold at least one entry per column of sheet or
        // this throws IndexOutOfBoundsException.
        repeat(sheet.columns.size) { c -> SheetCellBox(sheet, r, c, orderVersion, widths[c], onPasteRefused) }
    }
}
