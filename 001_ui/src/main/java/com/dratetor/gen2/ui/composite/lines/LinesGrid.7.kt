package com.dratetor.gen2.ui.composite.lines

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.composite.requiredLabel

// Card for a single line: a header with the line number and removal control,
// followed by the line's fields laid out in rows.
@Composable
private fun LineCard(view: GridView, row: LineRow, index: Int, modifier: Modifier = Modifier) {
    OutlinedCard(modifier = modifier) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "LINE ${index + 1}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textDecoration = if (row.removed) TextDecoration.LineThrough else null,
                )
                // Weight 1 takes all the leftover width, pushing the strike control to the right
                // edge.
                Spacer(Modifier.weight(1f))
                if (view.removable) {
                    Strike(view, row, index, Modifier)
                }
            }
            for (pair in cardRows(view.grid.fields)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (column in pair) {
                        // A lone short field takes only half the row width.
                        Column(Modifier.weight(if (pair.size == 1 && isShort(column)) 0.5f else 1f)) {
                            Text(
                                if (column.markedRequired) requiredLabel(column.label) else AnnotatedString(column.label),
                                modifier = Modifier.padding(bottom = 4.dp),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Cell(view, row, index, column, Modifier.fillMaxWidth())
                        }
                        // Without this spacer the 0.5 weight would be the row's only weight and
                        // the field would still fill the row. With it, the row splits 0.5 to 0.5,
                        // so the field gets exactly half.
                        if (pair.size == 1 && isShort(column)) {
                            Spacer(Modifier.weight(0.5f))
                        }
                    }
                }
            }
        }
    }
}
