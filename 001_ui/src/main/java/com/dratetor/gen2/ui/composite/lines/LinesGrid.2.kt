package com.dratetor.gen2.ui.composite.lines

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.composite.CollectionSlot
import com.dratetor.gen2.ui.composite.LocalSectionTitled
import com.dratetor.gen2.ui.keys.shortcut

/** Renders a top-level lines collection as a grid: a title row with an add-line button, the
 * fill and line problem alerts, and the boxed list of lines. All mutations go through the
 * slot's controller. While the loaded lines do not belong to the slot's parent id, no rows
 * are shown and the grid is disabled.
 *
 * @param slot the collection slot at a lines node; [CollectionSlot.parentId] is the owner id
 *   the loaded lines must match.
 */
@Composable
fun LinesGrid(slot: CollectionSlot) {
    val controller = slot.controller
    val grid = slot.node
    val spec = grid.lines ?: return // not a lines collection → render nothing
    val state by controller.uiState.collectAsStateWithLifecycle()
    // This is null until lines for this path have been loaded.
    val lines = state.tree.lines[grid.path]
    val ownerId = slot.parentId
    // An empty parent id skips the ownership check. With an owner set, lines that are missing or
    // carry a different owner count as stale.
    val stale = ownerId.isNotEmpty() && (lines == null || lines.owner != ownerId)
    // Rows from another owner are never passed on. Missing lines give an empty list rather than
    // null.
    val rows = if (stale) emptyList() else (lines?.rows ?: emptyList())
    // Staleness disables the add button, its shortcut and the row view, on top of the slot's own
    // disabled flag.
    val treeDisabled = slot.disabled || stale
    val removable = spec.orphanRemoval
    val rule = ruleOf(spec)
    val sectionTitled = LocalSectionTitled.current
    // The view gets the same disabled flag as the title row, so rows and the add action agree.
    val view =
        GridView(
            controller,
            grid,
            state.problems,
            rule,
            treeDisabled,
            removable,
        )
    // The column carries the grid label for accessibility, so the grid stays named even when the
    // visible title is left out under a titled section.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .semantics { contentDescription = grid.label },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When the enclosing section already shows a title, the label is not repeated.
            if (!sectionTitled) {
                Text(text = grid.label, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.weight(1f))
            // Adds a line; the same action is also bound to a keyboard shortcut.
            TextButton(
                onClick = { controller.addLine(grid) },
                enabled = !treeDisabled,
                modifier =
                    Modifier
                        .semantics { role = Role.Button }
                        .shortcut({ controller.addLine(grid) }, enabled = !treeDisabled),
            ) { Text("+ Add line") }
        }
        HorizontalDivider(Modifier.padding(bottom = 8.dp))
        // Fill problem for this grid: non-blocking and dismissible.
        val fillProblem = state.fillProblems[grid.path]
        if (fillProblem != null) {
            Alert(
                text = "A line could not be filled in: $fillProblem",
                kind = AlertKind.WARNING,
                onDismiss = { controller.dismissFillProblem(grid) },
            )
            // The spacer appears only with the alert, so no gap is left when there is no fill
            // problem.
            Spacer(Modifier.size(8.dp))
        }
        // Line problem for this grid: non-blocking warning without a dismiss action.
        val linesProblem = state.linesProblems[grid.path]
        if (linesProblem != null) {
            Alert(
                text = linesProblem,
                kind = AlertKind.WARNING,
            )
            Spacer(Modifier.size(8.dp))
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Stale must be tested before emptiness: rows is always empty when stale, so the order
            // decides between showing nothing and showing "No lines yet".
            when {
                // Lines of another owner are still loaded: render nothing until the data arrives.
                stale -> Unit
                rows.isEmpty() -> Text("No lines yet", style = MaterialTheme.typography.bodySmall)
                else ->
                    gridBoxContent(
                        grid = grid,
                        removable = removable,
                        stale = stale,
                        rows = rows,
                        view = view,
                        spec = spec,
                        rule = rule,
                        state = state,
                        scope = this,
                    )
            }
        }
    }
}
