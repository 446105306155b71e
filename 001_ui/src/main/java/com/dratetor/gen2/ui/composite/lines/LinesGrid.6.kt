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

    // With spans summing 5 plus the remove action, the weight is 5.6, so the table needs at least
    // 358.4dp here.
    BoxWithConstraints {
        // Column weight: the spans of the fields, plus room for the remove action.
        val weight = node.fields.sumOf { it.span } + if (removable) 0.6f else 0f
        // Cards when the window is under smallWidth, or when the space here is
        // narrower than 64dp per unit of column weight.
        val cards = windowWidth() < smallWidth || maxWidth < (weight * 64).dp

        Column(verticalArrangement = Arrangement.spacedBy(if (cards) 12.dp else 0.dp)) {
            // A recorded problem for this path skips the reading message, so the empty text or the
            // rows show instead.
            if (waiting && state.linesProblems[node.path] == null) {
                Muted("Reading the ${node.label.lowercase(Locale.ROOT)}\u2026")
            } else if (cards) {
                if (rows.isEmpty()) {
                    Muted("No lines yet. Add one, and it is written when this form is saved.")
                }
                rows.forEachIndexed { index, row ->
                    key(row.key) {
                        LineCard(view, row, index)
                    }
                }
            } else {
                HeaderRow(view, weight)
                HorizontalDivider()
                if (rows.isEmpty()) {
                    Muted(
                        "No lines yet. Add one, and it is written when this form is saved.",
                        Modifier.padding(vertical = 12.dp)
                    )
                }
                rows.forEachIndexed { index, row ->
                    key(row.key) {
                        LineRowView(view, row, index, weight)
                    }
                }
            }
            if (spec.totals.isNotEmpty()) {
                // Cards are already spaced apart, so only the table gets a divider above the
                // totals.
                if (!cards) {
                    HorizontalDivider()
                }
                Foot(spec, state.tree.values, rule)
            }
        }
    }
}
