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

@Composable
private fun LineCard(view: GridView, row: LineRow, index: Int) {
    // Removed rows stay on screen, dimmed, so they can be restored.
    OutlinedCard(modifier = Modifier.fillMaxWidth().alpha(if (row.removed) 0.5f else 1f)) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Short columns pair up into left/right boxes; wide columns get their own row.
            cardRows(view.columns).forEach { pair ->
                if (pair.size == 2) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        pair.forEach { column ->
                            Box(modifier = Modifier.width(200.dp)) {
                                Cell(view = view, row = row, column = column, index = index)
                            }
                        }
                    }
                } else {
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

/**
 * Groups columns into rows while keeping their order. Short columns pair up, and each wide column
 * stands alone. For example, S1, S2, W, S3 gives [[S1, S2], [W], [S3]], and S1, W, S2 gives [[S1],
 * [W], [S2]]. An empty list gives no rows.
 */
private fun cardRows(columns: List<CompositeFieldSpec>): List<List<CompositeFieldSpec>> {
    val out = mutableListOf<List<CompositeFieldSpec>>()
    var pending: CompositeFieldSpec? = null
    for (column in columns) {
        if (!column.isShort()) {
            // A short column still waiting for a partner goes out alone before the wide one, so
            // order is kept.
            pending?.let { out.add(listOf(it)) }
            pending = null
            out.add(listOf(column))
        }
        else if (pending == null) pending = column
        else {
            out.add(listOf(pending, column))
            pending = null
        }
    }
    // With an odd run of short columns, the last one is left unpaired and drawn at full width.
    pending?.let { out.add(listOf(it)) }
    return out
}

@Composable
private fun Strike(view: GridView, row: LineRow, index: Int, modifier: Modifier) {
    // The index is zero-based, and the label counts from 1.
    val label = if (row.removed) "Keep line ${index + 1}" else "Remove line ${index + 1}"
    // Keyed on view and row, so the same lambda is reused across recompositions until either
    // changes.
    val strike: () -> Unit = remember(view, row) { { view.controller.strike(view.grid, row.key) } }

    Row(modifier = modifier, horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        Tooltip(if (row.removed) "Keep this line" else "Remove this line when the form is saved") {
            IconButton(onClick = strike) {
                Icon(
                    imageVector  = if (row.removed) IcIncludeCircle else IcExcludeCircle,
                    contentDescription = label,
                    modifier     = Modifier.size(20.dp),
                    tint         = if (row.removed) MaterialTheme.colorScheme.primary
                                   else MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
