package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.MoreMenu
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.data.RecordFile
import com.dratetor.gen2.ui.data.TransferApi
import com.dratetor.gen2.ui.data.compositeHistory
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.shortcut
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal fun reportWithRowId(c: CompositeFormController, report: CompositeReport, notices: Notices?, spec: CompositeSpec, appScope: CoroutineScope, reports: ReportRunner, range: ReportRange?, rootId: String) {
    val rowId = reportRowId(c, report.node, rootId)
    // An empty row id means there is no row to report over yet, so the user gets a notice instead
    // of a call; the notice falls back to the spec label when the report has no node.
    if (rowId.isEmpty()) notices?.show("There is no ${report.node.ifEmpty { spec.label }} to run this report over yet.")
    else appScope.launch { runReportCall(reports, report, rowId, range, notices) }
}

internal fun saveThenRunReport(c: CompositeFormController, notices: Notices?, spec: CompositeSpec, appScope: CoroutineScope, reports: ReportRunner, report: CompositeReport, range: ReportRange?) {
    // Unsaved edits are saved first, and the report runs over the root id that the save hands
    // back.
    c.saveFirst { rootId -> reportWithRowId(c, report, notices, spec, appScope, reports, range, rootId) }
}

internal fun onRunReportClick(runReport: (CompositeReport, ReportRange?) -> Unit, ranging: MutableState<CompositeReport?>, report: CompositeReport) {
    // Reports that take a range are held in ranging until a range is chosen; all others run at
    // once with a null range.
    if (report.range) setRanging(ranging, report) else runReport(report, null)
}

/** Runs the report now when nothing is unsaved; otherwise holds it as the pending report. */
internal fun onReportClick(c: CompositeFormController, startReport: (CompositeReport) -> Unit, pendingReport: MutableState<CompositeReport?>, report: CompositeReport) {
    if (c.nothingToSave()) startReport(report) else setPendingReport(pendingReport, report)
}

internal fun exportWithRootId(notices: Notices?, spec: CompositeSpec, appScope: CoroutineScope, transfers: TransferApi, file: RecordFile, rootId: String) {
    // An empty root id means there is no saved record yet, so nothing is exported.
    if (rootId.isEmpty()) notices?.show("There is no ${spec.label} to export yet.")
    else appScope.launch { exportFileCall(transfers, spec, rootId, file, notices) }
}

internal fun saveThenExportFile(c: CompositeFormController, notices: Notices?, spec: CompositeSpec, appScope: CoroutineScope, transfers: TransferApi, file: RecordFile) {
    c.saveFirst { rootId -> exportWithRootId(notices, spec, appScope, transfers, file, rootId) }
}

internal fun onExportFileClick(c: CompositeFormController, runFile: (RecordFile) -> Unit, pendingFile: MutableState<RecordFile?>, file: RecordFile) {
    if (c.nothingToSave()) runFile(file) else setPendingFile(pendingFile, file)
}

/** The id linked to a path, falling back to the pid of the row at that path. */
internal fun historyRootPath(now: CompositeUiState, path: String): String {
    // A linked id takes precedence; the row's pid is used only when no id is linked.
    val linked = now.tree.linkedId(path); if (linked.isNotEmpty()) return linked
    // A path with no row gives an empty id rather than null.
    return (now.rows[path] as JsonObject?)?.pid().orEmpty()
}

/** Build the history track for whatever root is loaded. */
internal fun updateHistory(c: CompositeFormController, root: NodeSpec, history: MutableState<CompositeHistory?>) {
    val now = c.uiState.value
    setHistory(history, compositeHistory(root, now.rootId) { path -> historyRootPath(now, path) })
}

private fun toggleAllOpen(layout: SectionLayout, allOpen: MutableState<Boolean>) {
    // Flip the flag first so that openAll receives the new value.
    setAllOpen(allOpen, !isAllOpen(allOpen))
    layout.openAll(isAllOpen(allOpen))
}
/** The host gate: without a host no screen opens; otherwise the host decides. */
internal fun canOpenScreen(host: CompositeHost?, screen: String): Boolean = host?.canOpen?.invoke(screen) ?: false

@Composable
private fun FlowRowScope.titleAndActions(
    c: CompositeFormController, spec: CompositeSpec, rule: ReadOnlyRule?, busy: Boolean,
    cancel: (() -> Unit)?, actions: List<CompositeAction>, runAction: (CompositeAction) -> Unit,
    moreItems: List<MoreAction>, pendingAction: MutableState<CompositeAction?>,
) {
    val title = if (c.editing) spec.label else "New ${spec.label}"
    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // Save and its shortcut appear only when there is no read-only rule.
        if (rule == null) {
            // Both are disabled while busy or while a tenant is still needed.
            val enabled = !busy && !c.needsTenant
            // The save button and its shortcut share the same enabled state.
            val onSave = remember(c) { onSaveClick(c) }
            val onSaveShortcut = remember(c) { onSaveShortcut(c) }
            Button(onSave,
                Modifier.shortcut(onSaveShortcut, key = ShortcutAction.SAVE, enabled = enabled),
                enabled = enabled) { Text("Save") }
        }
        if (cancel != null) TextButton(cancel,
            Modifier.shortcut(cancel, key = ShortcutAction.CANCEL)) { Text("Cancel") }
        actions.forEach { action ->
            // Run at once when nothing is unsaved; otherwise hold the action as pending.
            val enabled = !busy && !c.needsTenant
            // The unsaved check runs on each press, not once during composition; the key list
            // rebuilds the lambda when the controller, runner or action changes.
            val press: () -> Unit = remember(c, runAction, action) { { if (c.nothingToSave()) runAction(action) else setPendingAction(pendingAction, action) } }
            OutlinedButton(press, Modifier.shortcut(press, enabled = enabled), enabled = enabled) { Text(action.label) }
        }
        // MoreMenu receives the opposite of enabled, so it is disabled under the same conditions
        // as the buttons.
        MoreMenu(moreItems, busy || c.needsTenant)
    }
}
