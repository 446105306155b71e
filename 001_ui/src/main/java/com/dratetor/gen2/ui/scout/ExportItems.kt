package com.dratetor.gen2.ui.scout

import androidx.compose.runtime.State

import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.data.csvBytes
import com.dratetor.gen2.ui.data.exportFilename
import com.dratetor.gen2.ui.platform.saveFile

/**
 * Writes the exported rows to a CSV file. Headers are the result
 * labels of the columns and each cell is formatted for its column.
 * Failures are shown as a notice.
 */
private suspend fun exportItems(
    viewModel: ScoutViewModel,
    results: ScoutResults,
    notices: Notices?,
    stateDelegate: State<ScoutUiState>,
    catalogue: ScoutCatalogue,
    ran: Ran
) {
    try {
        val rows = viewModel.exportRows()
        val columns = results.columns
        // A scout with no name is exported as "Scout".
        val name = exportFilename(stateDelegate.value.name ?: "Scout", "csv")
        val headers = columns.map { resultLabel(catalogue, ran.table, it.key) }
        // Each row is fitted to the column count: under 3 columns, a row with 2 cells gets null
        // for the third, and cells past the last column are dropped.
        val cells = rows.map { row ->
            columns.indices.map { i ->
                formatCell(row.cells.getOrNull(i), columns[i], catalogue, ran.table)
            }
        }
        saveFile(name, "text/csv", csvBytes(headers, cells))
    } catch (e: Exception) {
        notices?.show(viewModel.messageOf(e))
    }
}
