package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.MoreItem
import com.dratetor.gen2.ui.data.CompositeHistory
import com.dratetor.gen2.ui.data.LocalDataAccess
import com.dratetor.gen2.ui.data.RecordFile
import com.dratetor.gen2.ui.data.TransferApi
import com.dratetor.gen2.ui.flow.FlowStrip
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun CompositeForm(controller: CompositeFormController, onCancel: (() -> Unit)?, header: @Composable () -> Unit = {}) {
    var pendingAction by remember { mutableStateOf<CompositeAction?>(null) }

    val runAction = remember(controller, handler, spec) {
        { action: CompositeAction ->
            controller.saveThen { saved -> handler?.open(action.opens, spec, saved) }
        }
    }

    var pendingReport by remember { mutableStateOf<CompositeReport?>(null) }
    var ranging by remember { mutableStateOf<CompositeReport?>(null) }

    val runReport = remember(controller, notices, spec, actionScope, reports) {
        { report: CompositeReport, range: ReportRange? ->
            actionScope.launch {
                // Any failure becomes an error notice. A null message shows as an empty notice.
                runCatching { reports.run(report, spec, controller.values(), range) }
                    .onFailure { notices.error(it.message.orEmpty()) }
            }
            // The lambda returns Unit so that callers do not get the launched Job.
            Unit
        }
    }

    // A report that takes a date range asks for it first.
    val startReport = remember(runReport) { { report: CompositeReport ->
        if (report.interval) ranging = report
        else runReport(report, null)
    } }

    // While editing, the form has to be saved before the report is made.
    val chooseReport = remember(controller, startReport) { { report: CompositeReport ->
        if (controller.editing) pendingReport = report
        else startReport(report)
    } }

    val transfers = koinInject<TransferApi>()
    var pendingFile by remember { mutableStateOf<RecordFile?>(null) }
    val runFile = remember(controller, notices, spec, actionScope, transfers) {
        { file: RecordFile ->
            actionScope.launch {
                runCatching { transfers.export(file, spec, controller.values()) }
                    .onFailure { notices.error(it.message.orEmpty()) }
            }
            Unit
        }
    }
    // Exports prompt whenever an existing record is being edited. Actions prompt only when there
    // are unsaved edits (controller.edited).
    val chooseFile = remember(controller, runFile) { { file: RecordFile ->
        if (controller.editing) pendingFile = file
        else runFile(file)
    } }

    var history by remember { mutableStateOf<CompositeHistory?>(null) }
    val access = LocalDataAccess.current
    val openHistory: () -> Unit = remember(controller, root) { {
        // The history dialog appears once the load hands back its result. Dismissing it resets the
        // value to null.
        controller.loadHistory(root) { shown -> history = shown }
    } }

    val moreItems = buildList {
        val files = RecordFile.entries.map { file -> MoreItem(label = file.label, action = { chooseFile(file) }) }
        val documents = spec.reports.map { report -> MoreItem(label = report.label, action = { chooseReport(report) }) }
        this += MoreItem(label = "Export", children = files + documents)
        // History is offered only for an existing record (editing with a non-empty rootId) and
        // only when access allows it.
        if (controller.editing && state.rootId.isNotEmpty() && access?.canViewHistory == true) {
            this += MoreItem(label = "History", action = openHistory)
        } }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        header()
        spec.flow?.let { flow ->
            FlowStrip(flow, state.loaded, controller.from?.composite.takeIf { !controller.editing }, controller.from?.id.takeIf { !controller.editing }, controller.editing && state.loaded == null, state.reloadToken, { route: String -> handler?.canOpen?.invoke(route) == true }, handler?.show)
        }
        FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), itemVerticalAlignment = Alignment.CenterVertically) {
            if (rule == null) {
                Button(enabled = !busy, onClick = controller::save) {
                    Text(if (controller.editing) "Save ${spec.label}" else "Create ${spec.label}")
                } }
            if (backStop != null) {
                TextButton(enabled = !busy, onClick = backStop) { Text("Cancel") }
            }
            actions.forEach {
                TextButton(enabled = !busy, onClick = { if (controller.edited) pendingAction = it else runAction(it) }) {
                    Text(it.label)
                }
            }
            InlineMenu("More",  enabled = !busy, items = moreItems)
        }

        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // The lock notice needs both a loaded record and a lock rule.
        state.loaded?.let { loaded -> rule?.let {
            Alert("This ${spec.label} is ${lockedAs(root, rule, loaded)}, so it can no longer be changed.", AlertKind.INFO)
        } }
        if (controller.needsTenant) {
            Alert(text = "This screen writes tenant-owned records. Choose a tenant before saving.", kind = AlertKind.WARNING)
        }
        state.message?.let { Alert(text = it, kind = AlertKind.ERROR) }
        // A pending error message hides the "Saved." notice.
        if (state.saved && state.message == null) {
            Alert(text = "Saved.", kind = AlertKind.SUCCESS, onDismiss = controller::dismissSaved)
        }

        // The layout is rebuilt only when root changes, so the section order survives
        // recompositions.
        val layout = remember(root) { SectionLayout(sectionOrder(root)) }
        var allOpen by remember { mutableStateOf(false) }
        CompositionLocalProvider(LocalSectionLayout provides layout) {
            com.dratetor.gen2.ui.common.SectionsToggle(allOpen = allOpen, onToggle = { allOpen = !allOpen })
            com.dratetor.gen2.ui.composite.panel.PanelNode(spec = form, node = root)
        } }
}
