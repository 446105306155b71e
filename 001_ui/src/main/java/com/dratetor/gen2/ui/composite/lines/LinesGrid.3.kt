package com.dratetor.gen2.ui.composite.lines

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.requiredLabel

@Composable
private fun Muted(text: String, modifier: Modifier = Modifier) = Text(
    text,
    modifier = modifier,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodyMedium,
)

/** Names of the composite's fields, followed by a spacer for the strike column where lines are removable. */
@Composable
private fun HeaderRow(view: GridView, weight: Float) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each column gets its span divided by the same weight as in LineRowView, so header labels
        // line up with the cells below only while both rows keep these expressions identical.
        view.grid.fields.forEach { column ->
            Text(
                text = if (column.markedRequired) requiredLabel(column.label) else AnnotatedString(column.label),
                modifier = Modifier.weight(column.span / weight).padding(horizontal = 6.dp),
                style = MaterialTheme.typography.labelLarge,
                textAlign = if (column.alignsRight()) TextAlign.End else TextAlign.Start,
            )
        }
        // Reserves the strike column's share so the header widths still match line rows that end
        // with Strike.
        if (view.removable) Spacer(Modifier.weight(0.6f / weight))
    }
}

/** One line's cells at the composite's own widths; a removed line shows dimmed. */
@Composable
private fun LineRowView(view: GridView, row: LineRow, index: Int, weight: Float) {
    // The dimming applies to the whole row, cells and strike control alike, so a removed line
    // stays visible and in place.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .alpha(if (row.removed) 0.5f else 1f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        view.grid.fields.forEach { column ->
            Cell(view, row, index, column, Modifier.weight(column.span / weight).padding(horizontal = 6.dp))
        }
        // Must keep the same 0.6f share as the header spacer.
        if (view.removable) Strike(view, row, index, Modifier.weight(0.6f / weight))
    }
}
