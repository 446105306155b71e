/*
 * Renders the list screen of a ListController from its uiState flow, and hands every user action
 * back to controller methods such as onTerm, onSort, onPage, setBound and toggleFilter. The
 * composables keep no list state of their own beyond BoundField's draft text, so each change takes
 * effect only when the controller emits a new state and the tree recomposes. CrudList stacks a
 * toolbar, the chips for the sorts and filters in force, the optional filter editors, the loading
 * and error lines, the table and the pager. Table builds every cell's segments once and derives
 * one width per column from them. The header row and every data row share those widths, so the
 * columns line up.
 */
package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.MoreMenu
import com.dratetor.gen2.ui.common.Tooltip
import com.dratetor.gen2.ui.data.ExportScreen
import com.dratetor.gen2.ui.data.rememberListTransfers
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.messages.ShownError
import kotlin.math.min

/**
 * The list of a [ListController]: search box and exact match, the filter chips and editors,
 * the table with its sortable headers, the pager, and (outside picker mode) the new button and
 * the export and import menu of [exportScreen].
 *
 * [onOpen] gets a clicked row's pid and its index on the page, [onDoubleClick] a double-clicked
 * one's; [pickerMode] leaves out the new button and the menu. [fillHeight] lets the list take the
 * height its parent offers.
 */
@Composable
fun CrudList(
    list: ListController,
    onOpen: ((String, Int) -> Unit)? = null,
    onNew: (() -> Unit)? = null,
    newLabel: String = "New",
    exportScreen: ExportScreen? = null,
    fillHeight: Boolean = true,
    onDoubleClick: ((String, Int) -> Unit)? = null,
    pickerMode: Boolean = false,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // emission recomposes this function with the new state.
    val state by list.uiState.collectAsStateWithLifecycle()
    val query = state.query
    Column(
        modifier = if (fillHeight) Modifier.fillMaxHeight() else Modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = query.term,
                onValueChange = list::onTerm,
                label = { Text("Search") },
                singleLine = true,
                modifier = Modifier.width(280.dp).shortcut(role = ShortcutRole.FIELD, textEntry = true),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(query.matchExact, list::onMatchExact, Modifier.semantics { contentDescription = "Match exact" })
                Text("Match exact")
            }
            // The same filterable predicate selects the editors in FilterEditors, so the button
            // shows only when at least one column would get an editor.
            if (list.columns.any(list::filterable)) {
                TextButton(onClick = list::toggleFilters, modifier = Modifier.shortcut(list::toggleFilters)) {
                    Text(if (state.filtersOpen) "Hide filters" else "Filters")
                }
            }
            // In picker mode the whole block is skipped, so rememberListTransfers is never called
            // and its menu and dialogs are not composed.
            if (!pickerMode) {
                if (onNew != null) Button(onClick = onNew, modifier = Modifier.shortcut(onNew)) { Text(newLabel) }
                val transfers = rememberListTransfers(list, exportScreen)
                MoreMenu(transfers.items)
                transfers.Dialogs()
            }
        }

        ChosenChips(list, query)
        if (state.filtersOpen) FilterEditors(list, state)
        // The bar sits above the table while loading and the previous rows stay visible; Table
        // also holds back its "No rows" text during a load.
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The message goes both to ShownError and to an inline line in the error colour.
        state.message?.let {
            ShownError(it)
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        Table(list, state, onOpen, onDoubleClick)

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // The options are built from the ROWS_PER_PAGE integers, so the chosen string always
            // parses back with toInt.
            val sizes = ROWS_PER_PAGE.map { SelectOption(it.toString(), it.toString()) }
            Text("Rows per page", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            SelectField("Rows per page", "${state.pageSize}", sizes, { list.onPageSize(it.toInt()) }, compact = true)
            // The weighted spacer pushes the range text and the pager to the end of the line when
            // they fit on the same line as the page-size picker.
            Spacer(Modifier.weight(1f))
            // 1-based for display, the end capped at the total: page 2 of size 25 with 60 rows
            // reads "51–60 of 60".
            val from = if (state.totalRows == 0) 0 else state.page * state.pageSize + 1
            // With no rows, from is forced to 0 and to is min(0, …) = 0, so the text reads "0–0 of
            // 0".
            val to = min(state.totalRows, (state.page + 1) * state.pageSize)
            Text("$from–$to of ${state.totalRows}", style = MaterialTheme.typography.bodyMedium)
            Row {
                val page = state.page
                // If pageCount is 0, last is -1, so Next and Last stay disabled. With 3 pages and
                // page 2, last is 2, so Next and Last disable while First and Previous stay
                // enabled.
                val last = state.pageCount - 1
                PageButton("First page", "«", page > 0) { list.onPage(0) }
                PageButton("Previous page", "‹", page > 0) { list.onPage(page - 1) }
                PageButton("Next page", "›", page < last) { list.onPage(page + 1) }
                PageButton("Last page", "»", page < last) { list.onPage(last) }
            }
        }
    }
}

/** One pager button: its [glyph] on the face, [label] as its name and tooltip. */
@Composable
fun PageButton(label: String, glyph: String, enabled: Boolean, onClick: () -> Unit) {
    // The glyph alone does not describe the action, so label serves as the tooltip and the content
    // description, and the same enabled flag goes to shortcut.
    Tooltip(label) {
        TextButton(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier.semantics { contentDescription = label }.shortcut(onClick, enabled = enabled),
        ) { Text(glyph, style = MaterialTheme.typography.titleMedium) }
    }
}

/** The sorts and filters in force, each a chip that removes itself, with a clear-all for each kind. */
@Composable
private fun ChosenChips(list: ListController, query: ListQuery) {
    // Returns before composing the FlowRow, so an empty row does not add an extra gap to the
    // parent Column's spacing.
    if (query.sorts.isEmpty() && query.filters.isEmpty()) return
    // Maps column keys to labels; a sort or filter naming a key not in list.columns falls back to
    // showing the raw key.
    val labels = list.columns.associate { it.key to it.label }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), itemVerticalAlignment = Alignment.CenterVertically) {
        query.sorts.forEach { sort ->
            val arrow = if (sort.descending) "↓" else "↑"
            // The whole chip is the click target that removes this sort; the "×" is only a text
            // trailing icon.
            InputChip(
                selected = true,
                onClick = { list.removeSort(sort.column) },
                label = { Text("${labels[sort.column] ?: sort.column} $arrow") },
                trailingIcon = { Text("×") },
            )
        }
        if (query.sorts.isNotEmpty()) TextButton(onClick = list::clearSorts) { Text("Clear sorts") }
        // Values of one column are ORed, so they sit together.
        filterGroups(query.filters).forEach { (column, entries) ->
            entries.forEach { entry ->
                val sign = when (entry.operator) {
                    // The when is used as an expression without an else, so every FilterOp value
                    // must have a case here.
                    FilterOp.EQ -> "="
                    FilterOp.GTE -> "≥"
                    FilterOp.LTE -> "≤"
                }
                // removeFilter receives this exact entry, so only this value and operator go and
                // the column's other filters stay.
                InputChip(
                    selected = true,
                    onClick = { list.removeFilter(entry) },
                    label = { Text("${labels[column] ?: column} $sign ${entry.value}") },
                    trailingIcon = { Text("×") },
                )
            }
        }
        if (query.filters.isNotEmpty()) TextButton(onClick = list::clearFilters) { Text("Clear filters") }
    }
}

/**
 * One editor per filterable column: the values on the page as toggles, a box to add any value,
 * and from/to bounds on dates, date-times and numbers.
 */
@Composable
private fun FilterEditors(list: ListController, state: ListUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        list.columns.filter(list::filterable).forEach { column ->
            val control = list.controlOf(column.key)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                Text(column.label, style = MaterialTheme.typography.titleSmall, modifier = Modifier.width(140.dp))
                // Date, date-time and number columns get From/To bound fields; every other
                // filterable column gets value chips plus a free-entry box.
                val ranged = control in setOf(Control.DATE, Control.DATETIME, Control.INTEGER, Control.DECIMAL)
                if (ranged) {
                    for (operator in listOf(FilterOp.GTE, FilterOp.LTE)) {
                        val label = if (operator == FilterOp.GTE) "From" else "To"
                        // The field shows the current bound: the first filter with this column and
                        // operator, or empty text when there is none.
                        val bound = state.query.filters.firstOrNull { it.column == column.key && it.operator == operator }?.value.orEmpty()
                        // The flag passed to setBound is true only for DATETIME columns.
                        val set = { value: String -> list.setBound(column.key, operator, value, control == Control.DATETIME) }
                        val kind = control?.let(::dateKindOf)
                        // When dateKindOf yields a kind, a DateField is shown, widened by the
                        // kind's iconRoom plus 60dp; otherwise a plain BoundField is used.
                        if (kind != null) DateField(label, bound, set, kind, Modifier.width(kind.iconRoom + 60.dp), name = "${column.label} $label")
                        else BoundField(label, bound, set)
                    }
                } else {
                    // The chips come only from the current page: cell texts with blanks dropped,
                    // duplicates removed, first-seen order, at most 12. A page of 25 rows holding
                    // three distinct statuses gives three chips. Values that appear only on other
                    // pages need the "Add a value" box.
                    state.rows.map { cellText(list.context, it, column) }.filter { it.isNotBlank() }.distinct().take(12).forEach { value ->
                        FilterChip(
                            selected = FilterEntry(column.key, value) in state.query.filters,
                            onClick = { list.toggleFilter(column.key, value) },
                            label = { Text(value, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        )
                    }
                    // The text is trimmed before addFilter. The remember key here is always the
                    // same empty string, so the typed draft stays in the box after Apply.
                    BoundField("Add a value", "") { list.addFilter(column.key, it.trim()) }
                }
            }
        }
    }
}

/** A small text box that hands its text on when Enter is pressed or the box's button is clicked. */
@Composable
private fun BoundField(label: String, value: String, onDone: (String) -> Unit) {
    // The draft is keyed on value, so when the controller's bound changes, for example after its
    // chip is removed, the box resets to the new value. Otherwise typing survives recomposition.
    var text by remember(value) { mutableStateOf(value) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text(label) },
            singleLine = true,
            modifier = Modifier.width(180.dp).shortcut(role = ShortcutRole.FIELD, textEntry = true),
        )
        // Only the Apply button passes the draft on; nothing is sent while typing.
        TextButton(onClick = { onDone(text) }) { Text("Apply") }
    }
}

/** Width of a column in characters: its header and the cells of the page, within 6..40. */
private fun charsOf(header: String, cells: List<String>): Int =
    (cells.maxOfOrNull { it.length } ?: 0).coerceAtLeast(header.length + 2).coerceIn(6, 40)

/** The header row and the page's rows, scrolled sideways together. */
@Composable
private fun Table(
    list: ListController,
    state: ListUiState,
    onOpen: ((String, Int) -> Unit)?,
    onDoubleClick: ((String, Int) -> Unit)?,
) {
    val columns = state.shown
    // The segments are built once, indexed [row][column], and used both for measuring widths and
    // for drawing the cells.
    val cells = state.rows.map { row -> columns.map { cellSegments(list.context, row, it) } }
    // Each character counts as 10dp, plus 24dp that matches the 12dp horizontal padding on each
    // side of the header and cells; 12 characters give 144dp. A cell's segments are joined with
    // spaces for measuring.
    val widths = columns.mapIndexed { c, column ->
        10.dp * charsOf(column.label, cells.map { segments -> segments[c].joinToString(" ") { it.text } }) + 24.dp
    }
    // The header and rows sit in one horizontally scrolled Column, so they scroll sideways
    // together.
    Column(Modifier.horizontalScroll(rememberScrollState())) {
        Row(Modifier.background(MaterialTheme.colorScheme.surfaceContainerHigh)) {
            columns.forEachIndexed { c, column ->
                val sort = state.query.sorts.indexOfFirst { it.column == column.key }
                // Shows the direction arrow, plus the sort's 1-based priority only when more than
                // one sort is active. Sorting by date descending, then name ascending, gives "Date
                // ↓1" and "Name ↑2"; a single date sort gives just "Date ↓".
                val mark = when {
                    sort < 0 -> ""
                    state.query.sorts[sort].descending -> " ↓"
                    else -> " ↑"
                } + if (sort >= 0 && state.query.sorts.size > 1) "${sort + 1}" else ""
                // Headers that are not sortable get no click handler.
                val sortable = list.sortable(column)
                Text(
                    column.label + mark,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    textAlign = if (column.labelAlign == Align.RIGHT) TextAlign.End else TextAlign.Start,
                    modifier = Modifier.width(widths[c])
                        .then(if (sortable) Modifier.clickable { list.onSort(column) } else Modifier)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                )
            }
        }
        if (state.rows.isEmpty() && !state.loading) {
            Text("No rows", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(12.dp))
        }
        state.rows.forEachIndexed { index, row ->
            val pid = row.pid().orEmpty()
            val open = onOpen
            val pick = onDoubleClick
            // The divider's width is the sum of the column widths, so it spans the full table
            // rather than the viewport.
            HorizontalDivider(Modifier.width(widths.fold(0.dp) { a, b -> a + b }), color = MaterialTheme.colorScheme.outlineVariant)
            Row(
                Modifier.then(
                    if (open != null || pick != null) {
                        // onDoubleClick is null when there is no double-click callback;
                        // combinedClickable delays single clicks only when a double-click handler
                        // is set.
                        Modifier.combinedClickable(
                            onDoubleClick = pick?.let { { it(pid, index) } },
                            onClick = { open?.invoke(pid, index) },
                        )
                    } else Modifier,
                ),
            ) {
                columns.forEachIndexed { c, _ ->
                    Row(Modifier.width(widths[c]).padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A cell may hold several segments; each gets an equal share of the cell
                        // width through weight(1f), 6dp apart, and keeps its own alignment.
                        cells[index][c].forEach { segment ->
                            Text(
                                segment.text,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                textAlign = when (segment.align) {
                                    Align.LEFT -> TextAlign.Start
                                    Align.CENTER -> TextAlign.Center
                                    Align.RIGHT -> TextAlign.End
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        }
    }
}
