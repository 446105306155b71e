/*
 * Lays out one line item as an outlined card. Columns are grouped into rows of one or two, each
 * cell is drawn through Cell with this row and index, and a full-width Strike control ends the
 * card. The removed flag dims the whole card, strike control included.
 */
package com.dratetor.gen2.ui.composite.lines

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.Tooltip
import com.dratetor.gen2.ui.composite.CompositeFieldSpec

/**
 * The index is passed unchanged to each Cell and to Strike, so every control on one card refers to
 * the same line.
 */
@Composable
private fun LineCard(view: GridView, row: LineRow, index: Int) {
    // Removed rows stay on screen, dimmed, so they can be restored.
    OutlinedCard(modifier = Modifier.fillMaxWidth().alpha(if (row.removed) 0.5f else 1f)) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Short columns pair up into left/right boxes; wide columns get their own row.
            cardRows(view.columns).forEach { pair ->
                if (pair.size == 2) {
                    // Both boxes of a pair are fixed at 200dp, so a pair needs 412dp with the 12dp
                    // gap, whatever the card's width.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        pair.forEach { column ->
                            Box(modifier = Modifier.width(200.dp)) {
                                Cell(view = view, row = row, column = column, index = index)
                            }
                        }
                    }
                } else {
                    // Here the group holds one column, wide or an unpaired short one, and it fills
                    // the card's width.
                    pair.forEach { column ->
                        Box(modifier = Modifier.fillMaxWidth()) {
                            Cell(view = view, row = row, column = column, index = index)
                        }
                    }
                }
            }
            Strike(view = view, row = row, index = index, modifier = Modifier.fillMaxWidth())
        }
    }
}
