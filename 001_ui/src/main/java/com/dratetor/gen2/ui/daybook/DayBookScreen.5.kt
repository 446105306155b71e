package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.format.Formats
import com.dratetor.gen2.ui.format.formatMoney

/** Table-style line of the day book list, followed by a divider. */
@Composable
private fun RowLine(row: DayBookRow, units: Boolean, entered: Boolean, open: (() -> Unit)?) {
    // Clickable comes before padding, so the touch and ripple area includes the vertical padding.
    // Alpha dims void rows but keeps them clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (open != null) Modifier.clickable(onClickLabel = "Open ${row.kind} ${row.code}", onClick = open) else Modifier)
            .padding(vertical = 6.dp)
            .alpha(if (row.void) 0.45f else 1f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 24dp slot keeps the following cells aligned from row to row, whatever Mark
        // draws.
        Box(Modifier.width(24.dp)) { Mark(row) }
        Cell(row.date?.let(Formats::listText).orEmpty(), 1.1f)
        Cell(row.kind, 1.2f)
        Cell(row.code, 1.0f)
        Cell(row.party.orEmpty(), 2.0f)
        Cell(row.createdBy.orEmpty(), 1.3f)
        Cell(statusText(row), 1.0f)
        Cell(amountText(row), 1.3f, end = true)
        // Optional columns appear only when their flag is set, so all rows built with the same
        // flags keep the same cells and weights.
        if (units) Cell(row.units?.let { formatMoney(it, 0) }.orEmpty(), 0.8f, end = true)
        // A missing posted date shows a dash instead of an empty cell.
        Cell(row.posted?.let(Formats::listText) ?: "—", 1.1f)
        if (entered) Cell(row.entered?.let(Formats::listText) ?: "—", 1.1f)
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
}

/** Card-style row of the day book list; clickable when [open] is given. */
@Composable
private fun RowCard(row: DayBookRow, units: Boolean, open: (() -> Unit)?) {
    Card(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .alpha(if (row.void) 0.45f else 1f)
            .then(if (open != null) Modifier.clickable(onClickLabel = "Open ${row.kind} ${row.code}", onClick = open) else Modifier),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Mark(row)
                Text("${row.kind} ${row.code}", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                Text(amountText(row), style = MaterialTheme.typography.titleSmall)
            }
            row.party?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            Text(
                listOfNotNull(row.date?.let(Formats::listText), statusText(row)).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            if (units) row.units?.let { Text(formatMoney(it, 0), style = MaterialTheme.typography.bodySmall) }
        }
    }
}
