/*
 * Renders the outcome of a scout run held in a ScoutUiState: an error alert, a spinner or prompt
 * before any results exist, or else a toolbar, an optional staleness notice, the result rows and a
 * pagination bar. ScoutResultsView works out the page count from totalRows and the draft's
 * pageSize. Every page request goes out through onPage, whether it comes from the Pager handed to
 * ShortcutPager or from the on-screen page buttons, and row clicks go through opener to onOpen. It
 * changes no state itself, so the caller must update state.page and the draft when the callbacks
 * fire. Both the narrow and the wide layout take their cell text from the same cell helper, so
 * they show identical strings.
 */
package com.dratetor.gen2.ui.scout

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.MoreItem
import com.dratetor.gen2.ui.common.MoreMenu
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.crud.PageButton
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import com.dratetor.gen2.ui.crud.smallWidth
import com.dratetor.gen2.ui.crud.windowWidth
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.keys.Pager
import com.dratetor.gen2.ui.keys.ShortcutPager
import com.dratetor.gen2.ui.keys.shortcut
import kotlin.math.max
import kotlin.math.min

// A click handler for a row, present only when rows can be opened and the row has a pid.
private fun opener(onOpen: ((String) -> Unit)?, pid: String?): (() -> Unit)? =
    if (onOpen != null && pid != null) {
        { onOpen(pid) }
    } else {
        // Returning null makes both layouts fall back to a plain full-width modifier, so that row
        // gets neither click handling nor a shortcut.
        null
    }

/**
 * The results panel: it shows the state it is given and reports page changes,
 * page-size changes and row opens through its callbacks.
 *
 * Two layouts, one truth. On wide windows the results sit in a table; on narrow
 * windows each row becomes a stack of labelled cells. Both come from the same
 * [ScoutResults], the same formatting, the same link target — only the
 * arrangement differs.
 */
@Composable
fun ScoutResultsView(
    catalogue: ScoutCatalogue,
    table: String,
    state: ScoutUiState,
    onPage: (Int) -> Unit,
    onPageSize: (Int) -> Unit,
    onOpen: ((String) -> Unit)?,
    exportItems: List<MoreItem>,
) {
    // A run error takes precedence over everything, including any earlier results still held in
    // state, and nothing else is drawn.
    val runError = state.runError
    if (runError != null) {
        Alert(runError, AlertKind.ERROR)
        return
    }
    val results = state.results
    // The running flag only picks between spinner and prompt before a first result set exists;
    // once results exist, a rerun keeps them on screen and shows the small toolbar spinner
    // instead.
    if (results == null) {
        if (state.running) {
            Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp))
            }
        } else {
            Text(
                "Run the scout to see what it finds.",
                Modifier.padding(vertical = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        return
    }

    val rows = results.rows
    val pageSize = state.draft.pageSize
    val total = results.totalRows
    // Ceiling division with a floor of one page, assuming a positive pageSize: a total of 45 with
    // pageSize 20 gives (45 + 19) / 20 = 3 pages, and a total of 0 gives 0, which is raised to 1
    // so the last page is page 0.
    val pages = max(1, (total + pageSize - 1) / pageSize)
    val page = state.page

    // The previous and next lambdas read state.page when they run and check it against the bounds,
    // so shortcuts never request a page outside 0..pages-1. First and last need no check.
    ShortcutPager(
        Pager(
            { onPage(0) },
            { if (state.page > 0) onPage(state.page - 1) },
            { if (state.page < pages - 1) onPage(state.page + 1) },
            { onPage(pages - 1) },
        )
    )

    // Labels are index-aligned with results.columns and with each row's cells, and both layouts
    // rely on that alignment.
    val labels = results.columns.map { resultLabel(catalogue, table, it.key) }
    // getOrNull hands formatCell a null for a row with fewer cells than there are columns, instead
    // of throwing. results.columns[index] stays in range because every index comes from columns or
    // labels.
    fun cell(row: ScoutResultRow, index: Int): String =
        formatCell(row.cells.getOrNull(index), results.columns[index], catalogue, table)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Toolbar: the result count, a spinner while a run is in progress, and
        // the export menu.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // The count goes through formatMoney with 0 as its second argument, the same as the
            // total in the pagination text, and the singular is used only for exactly 1.
            Text(
                "${formatMoney("$total", 0)} ${if (total == 1) "result" else "results"}",
                style = MaterialTheme.typography.titleMedium,
            )
            if (state.running) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            }
            Spacer(Modifier.weight(1f))
            // The second argument is true exactly when the run found nothing.
            MoreMenu(exportItems, total == 0)
        }

        // Stale results stay visible and usable, and this notice only flags them.
        if (state.stale) {
            Alert(
                "The scout has changed since these results. Run it again to see what it finds now.",
                AlertKind.INFO,
            )
        }

        Surface(
            Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column {
                // The layout is chosen from the window width on every composition, so crossing
                // smallWidth swaps layouts while keeping the same rows, labels and cell text.
                if (windowWidth() < smallWidth) {
                    Column(
                        Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (rows.isEmpty()) {
                            Text("Nothing matches.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        for (row in rows) {
                            // The same lambda drives both the click and the shortcut, so either
                            // one opens the row's pid.
                            val open = opener(onOpen, row.pid)
                            val linked = if (open != null) {
                                Modifier.fillMaxWidth().clickable(onClick = open).shortcut(open)
                            } else {
                                Modifier.fillMaxWidth()
                            }
                            OutlinedCard(linked) {
                                Column(
                                    Modifier.padding(16.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    // Each card lists every column as a label on the left with its
                                    // value filling the rest of the line, right-aligned. No
                                    // maxLines is set here, so long values wrap instead of being
                                    // cut.
                                    labels.forEachIndexed { index, label ->
                                        Row(
                                            Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            Text(
                                                label,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.labelSmall,
                                            )
                                            Text(
                                                cell(row, index),
                                                Modifier.weight(1f),
                                                textAlign = TextAlign.End,
                                                style = MaterialTheme.typography.bodyMedium,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The wide view: a table with a header row and equally
                    // weighted columns.
                    Row(
                        Modifier.fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The header uses the same weight of 1f and the same 12dp spacing and
                        // padding as the body rows, so labels sit above their columns. Numeric
                        // columns are end-aligned both here and in the cells.
                        labels.forEachIndexed { index, label ->
                            Text(
                                label,
                                Modifier.weight(1f),
                                style = MaterialTheme.typography.labelLarge,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                textAlign = if (results.columns[index].numeric()) TextAlign.End else TextAlign.Start,
                            )
                        }
                    }
                    // The empty message sits below the header, so the column labels still show
                    // when nothing matches.
                    if (rows.isEmpty()) {
                        Text(
                            "Nothing matches.",
                            Modifier.padding(12.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    for (row in rows) {
                        val open = opener(onOpen, row.pid)
                        // The same rule as the narrow layout applies here: only openable rows with
                        // a pid become clickable.
                        val rowModifier = if (open != null) Modifier.fillMaxWidth().clickable(onClick = open).shortcut(open) else Modifier.fillMaxWidth()
                        Row(
                            rowModifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            for (index in results.columns.indices) {
                                // Cell text is capped at two lines with an ellipsis, while header
                                // labels get one line.
                                Text(
                                    cell(row, index),
                                    Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyMedium,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                    textAlign = if (results.columns[index].numeric()) TextAlign.End else TextAlign.Start,
                                )
                            }
                        }
                        // A divider follows every row, including the last.
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                }

                // Pagination at the bottom of the card.
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                FlowRow(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each option uses the number's string as both label and value, and the chosen
                    // value is parsed back with toInt before being passed to onPageSize.
                    val sizes = PAGE_SIZES.map { SelectOption(it.toString(), it.toString()) }
                    Text("Rows per page", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    SelectField("Rows per page", "$pageSize", sizes, { onPageSize(it.toInt()) }, compact = true)
                    Spacer(Modifier.weight(1f))
                    // For example, page 2 with pageSize 20 and a total of 45 gives from = 41 and
                    // to = min(45, 60) = 45, which reads "41–45 of 45". A total of 0 reads "0–0 of
                    // 0".
                    val from = if (total == 0) 0 else page * pageSize + 1
                    val to = min(total, (page + 1) * pageSize)
                    Text("$from–$to of ${formatMoney("$total", 0)}", style = MaterialTheme.typography.bodyMedium)
                    Row(verticalAlignment = Alignment.Top) {
                        // These buttons read the page captured for this composition. Their enabled
                        // flags use the same bounds as the pager lambdas, so a click can never
                        // request a page outside 0..pages-1.
                        PageButton("First page", "«", page > 0) { onPage(0) }
                        PageButton("Previous page", "‹", page > 0) { onPage(page - 1) }
                        PageButton("Next page", "›", page < pages - 1) { onPage(page + 1) }
                        PageButton("Last page", "»", page < pages - 1) { onPage(pages - 1) }
                    }
                }
            }
        }
    }
}
