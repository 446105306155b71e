package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.composite.NodeMode
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation

/** A single record's download, in the chosen format. */
suspend fun TransferApi.download(screen: ExportScreen, pid: String, file: RecordFile) {
    when (file) {
        RecordFile.PDF -> downloadPdf(screen, pid)
        RecordFile.CSV_LONG -> downloadCsv(screen, pid, FatCsvLayout.LONG)
        RecordFile.CSV_STACKED -> downloadCsv(screen, pid, FatCsvLayout.STACKED)
    }
}

/**
 * The history rows for a composite: the root row first, then, at any depth, every saved node
 * that is not a LINKS node and has a non-empty id. TABLE and LINES nodes contribute only
 * their entity, and their children are not visited.
 */
fun compositeHistory(root: NodeSpec, rootId: String, idAt: (String) -> String): CompositeHistory {
    // The root row always comes first, and its id is used as given, even if empty.
    val rows = mutableListOf(HistoryRow(root.entity, rootId))
    // Entities can repeat across nodes; distinct() keeps the first-seen order.
    val entities = mutableListOf(root.entity)
    fun visit(nodes: List<NodeSpec>) {
        for (node in nodes) {
            // TABLE and LINES nodes add only their entity; their children are not visited.
            if (node.presentation == Presentation.TABLE || node.presentation == Presentation.LINES) {
                entities += node.entity
                continue
            }
            // A node with no modes, or any mode besides PICK, holds its own row.
            val saved = node.modes.isEmpty() || node.modes.any { it != NodeMode.PICK }
            val pid = idAt(node.path)
            // LINKS nodes and nodes without an id add no row, but their children are still visited.
            if (saved && node.presentation != Presentation.LINKS && pid.isNotEmpty()) {
                rows += HistoryRow(node.entity, pid)
                entities += node.entity
            }
            // This is reached for PICK-only nodes too, so their saved descendants still add rows.
            visit(node.children)
        }
    }
    visit(root.children)
    // For example, root A with TABLE child B and saved child C gives rows [A, C] and entities [A,
    // B, C].
    return CompositeHistory(rows, entities.distinct())
}
