package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dratetor.gen2.ui.data.RecordFile

/**
 * Form body: a header row with the required-field legend and the expand-all
 * toggle, followed by the section of the root node.
 */
@Composable
internal fun compositeFormBody(
    form: Form,
    root: NodeSpec,
    layout: SectionLayout,
    allOpen: MutableState<Boolean>,
) {
    Column {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Legend only when the form has required fields.
                if (hasRequired(root)) RequiredLegend()
            }
            ExpandAllToggle(
                layout.order.size,
                allOpen.value,
                remember(layout) { { toggleAllOpen(layout, allOpen) } },
            )
        }
        NodeSection(form, root, null, false)
    }
}

private fun runPendingAction(
    runAction: (CompositeAction) -> Unit,
    pendingAction: MutableState<CompositeAction?>,
) {
    val pending = pendingAction.value
    // Cleared before the action runs, so an action staged again by runAction is kept and a
    // consumed one never runs twice.
    pendingAction.value = null
    if (pending != null) runAction(pending)
}

private fun runPendingReportAndFile(
    startReport: (CompositeReport) -> Unit,
    runFile: (RecordFile) -> Unit,
    pendingReport: MutableState<CompositeReport?>,
    pendingFile: MutableState<RecordFile?>,
) {
    val staged = pendingReport.value
    val stagedFile = pendingFile.value
    // Both slots are cleared before either callback runs, so anything staged by startReport or
    // runFile survives.
    pendingReport.value = null
    pendingFile.value = null
    if (staged != null) startReport(staged)
    if (stagedFile != null) runFile(stagedFile)
}

private fun runRangeReport(
    runReport: (CompositeReport, ReportRange) -> Unit,
    def: CompositeReport,
    ranging: MutableState<CompositeReport?>,
    range: ReportRange,
) {
    // Cleared before the report runs, so a range request staged again by runReport is kept.
    ranging.value = null
    runReport(def, range)
}

@Composable
private fun recomposeCompositeForm(
    controller: CompositeFormController,
    onCancel: (() -> Unit)?,
    header: (@Composable () -> Unit)?,
) {
    CompositeForm(controller, onCancel, header)
}

@Composable
private fun nodeSectionBody(
    form: Form,
    node: NodeSpec,
    inert: Boolean,
    starts: Boolean,
    isRoot: Boolean,
    state: CompositeUiState,
    linkedId: String,
    mode: NodeMode,
) {
    NodeFields(
        form = form,
        node = node,
        inert = inert && (!starts || form.locked || node.viewOnly),
        linked = if (isRoot) {
            state.rootId.isNotEmpty()
        } else {
            // A non-root node in CREATE mode never counts as linked, even with an id.
            linkedId.isNotEmpty() && mode != NodeMode.CREATE
        },
    )
}
