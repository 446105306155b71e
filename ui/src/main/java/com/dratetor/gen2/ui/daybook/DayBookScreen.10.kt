/*
 * Renders parts of the day book screen: a dialog for choosing a custom date range, a clickable
 * card for each day book row, and a schedule marker drawn from an inline vector path. The dialog
 * keeps both dates as raw text. On every recomposition it parses them again and works out one
 * validation message. That message both disables Apply and takes the place of the range caption.
 * Row cards build a secondary line from whichever optional row fields are present. They show the
 * marker only for rows that carry a schedule text.
 */
package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.format.Formats
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.menu.lucide
import com.dratetor.gen2.ui.platform.CoversPage
import kotlinx.datetime.LocalDate

/**
 * Marker vector: a calendar outline with an open lower-right corner and two pin strokes, plus a
 * clock circle of radius 6 centred at 16,16 whose hands run from 17.5,17.5 to the centre and up.
 */
private val CalendarClock: ImageVector = lucide("calendar-clock") {
    moveTo(21f, 7.5f); verticalLineTo(6f)
    arcToRelative(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = false, dx1 = -2f, dy1 = -2f); horizontalLineTo(5f)
    arcToRelative(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = false, dx1 = -2f, dy1 = 2f); verticalLineToRelative(14f)
    arcToRelative(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = false, dx1 = 2f, dy1 = 2f); horizontalLineToRelative(3.5f)
    moveTo(16f, 2f); verticalLineToRelative(4f); moveTo(8f, 2f); verticalLineToRelative(4f); moveTo(3f, 10f); horizontalLineToRelative(5f); moveTo(17.5f, 17.5f); lineTo(16f, 16.3f); verticalLineTo(14f)
    moveTo(22f, 16f); arcTo(6f, 6f, 0f, isMoreThanHalf = false, isPositiveArc = true, x1 = 16f, y1 = 22f); arcToRelative(6f, 6f, 0f, isMoreThanHalf = false, isPositiveArc = true, dx1 = -6f, dy1 = -6f)
    arcToRelative(6f, 6f, 0f, isMoreThanHalf = false, isPositiveArc = true, dx1 = 12f, dy1 = 0f); close()
}

@Composable
private fun CustomRangeDialog(
    initial: Period,
    max: DayBookSpan,
    onApply: (LocalDate, LocalDate) -> Unit,
    onCancel: () -> Unit,
) {
    // remember has no keys, so the fields are seeded from initial only on first composition, and a
    // later change to initial does not reset them.
    var from by remember { mutableStateOf(initial.from.toString()) }
    var to by remember { mutableStateOf(initial.to.toString()) }
    // runCatching turns any parse failure into null, so a half-typed entry is reported as "Enter
    // both dates" instead of throwing.
    val fromDate = runCatching { LocalDate.parse(from) }.getOrNull()
    val toDate = runCatching { LocalDate.parse(to) }.getOrNull()
    // The null check comes first so the comparison only ever sees parsed dates; equal start and
    // end dates pass as a one-day range.
    val problem = when {
        fromDate == null || toDate == null -> "Enter both dates"
        toDate < fromDate -> "End date is before start date"
        else -> null
    }
    // apply is also handed to DateRangeFields, so it checks validity itself instead of relying on
    // the Apply button's enabled state.
    val apply = { if (fromDate != null && toDate != null && problem == null) onApply(fromDate, toDate) }

    AlertOverlay {
        CoversPage()
        ShortcutLayer {
            Column(
                Modifier.padding(horizontal = 24.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Custom range", style = MaterialTheme.typography.titleLarge)
                DateRangeFields(from, to, { from = it }, { to = it }, apply)

                // Either the error or the caption shows, never both. The caption branch runs only
                // when problem is null, which means both dates parsed, so the fixed fallback date
                // is never displayed.
                problem?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                } ?: Text(
                    "Up to ${DayBookDefaults.maxSpanCaption(max)} " +
                            "${formatDate(fromDate ?: LocalDate(2000, 1, 1))}–${formatDate(toDate ?: fromDate ?: LocalDate(2000, 1, 1))}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp),
                )

                Row(Modifier.padding(horizontal = 24.dp, vertical = 12.dp)) {
                    TextButton(onClick = onCancel) { Text("Cancel") }
                    Spacer(Modifier.width(8.dp))
                    // Enabled exactly when problem is null, the same condition apply checks.
                    TextButton(onClick = apply, enabled = problem == null) { Text("Apply") }
                }
            }
        }
    }
}

/**
 * The whole card is the click target for open; units controls whether the row's unit count joins
 * the secondary line.
 */
@Composable
private fun RowCard(row: DayBookRow, units: Boolean, open: () -> Unit) {
    Card(onClick = open) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Mark(row)
                Text(
                    "${row.kind} ${row.code}",
                    Modifier.weight(1f).padding(start = 4.dp),
                    style = MaterialTheme.typography.titleSmall,
                )
                // The amount sits at the end of the header row, because the kind and code text
                // before it takes all remaining width through weight(1f).
                Text(amountText(row), style = MaterialTheme.typography.titleSmall)
            }
            // Secondary line: party, date, status and (optionally) units, skipping missing parts.
            Text(
                listOfNotNull(
                    row.party,
                    row.date?.let { Formats.listText(it) },
                    statusText(row).ifEmpty { null },
                    if (units) row.units?.let { formatMoney(it, 0) + " units" } else null,
                ).joinToString(" \u00b7 "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun Mark(row: DayBookRow) {
    // Rows without a schedule return before emitting anything. The schedule text serves as both
    // the hover hint and the icon's content description.
    val text = row.schedule ?: return
    HoverHint(text) {
        Icon(CalendarClock, text, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.tertiary)
    }
}
