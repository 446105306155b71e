package com.dratetor.gen2.ui.composite.lines

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.composite.CollectionSlot
import com.dratetor.gen2.ui.crud.smallWidth
import com.dratetor.gen2.ui.crud.windowWidth
import com.dratetor.gen2.ui.format.MoneyRule
import java.util.Locale

/**
 * The line-items grid on a composite form (master/detail).
 *
 * On a wide screen it is a table with a header row, and a stack of cards
 * where the window or the space it is given is too narrow for the table.
 * A footer with the totals follows when the spec has any.
 */
@Composable
fun LinesGrid(slot: CollectionSlot) {
    val node = slot.node
    val state by slot.vm.state.collectAsState()
    // With no lines spec for this path, nothing is drawn.
    val spec = slot.format.linesSpec(node.path) ?: return
    val rows = state.linesRows(node.path)
    val rule = MoneyRule(slot.format.serpLocale())
    val view = GridView(node, spec, rows, rule)
    val removable = spec.cells.any { it.role == LineCellRole.ACTION }
    // Only an empty grid shows the reading message, so rows already shown stay on screen while the
    // form reloads.
    val waiting = state.loading && state.linesRows(node.path).isEmpty()
}
