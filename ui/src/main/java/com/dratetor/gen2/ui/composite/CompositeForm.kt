package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.common.LocalNotices
import com.dratetor.gen2.ui.common.MoreItem
import com.dratetor.gen2.ui.data.CompositeHistory
import com.dratetor.gen2.ui.data.HistoryDialog
import com.dratetor.gen2.ui.data.LocalDataAccess
import com.dratetor.gen2.ui.data.RecordFile
import com.dratetor.gen2.ui.data.TransferApi
import com.dratetor.gen2.ui.flow.FlowStrip
import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.guard.GuardEdits
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.ButtonGroup
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.BoxHint
import com.dratetor.gen2.ui.common.MoreMenu
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.common.Tooltip
import com.dratetor.gen2.ui.crud.CrudList
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.ListUiState
import com.dratetor.gen2.ui.crud.Notice
import com.dratetor.gen2.ui.crud.RelatedList
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipPicker
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.crud.SearchDialog
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rememberListController
import com.dratetor.gen2.ui.crud.rowLabel
import com.dratetor.gen2.ui.crud.smallWidth
import com.dratetor.gen2.ui.crud.windowWidth
import com.dratetor.gen2.ui.data.compositeHistory
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.messages.fieldError
import com.dratetor.gen2.ui.theme.LocalAppTheme
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val WARNING = Color(0xFFED6C02)

/**
 * Defaults to null, so a read outside any provider gets no panel.
 */
val LocalPanel = compositionLocalOf<NodeSpec?> { null }

/**
 * Defaults to null, so fields rendered outside a provider get a null panel and glass.
 */
val LocalGlass = compositionLocalOf<Glass?> { null }

@Composable
fun CompositeForm(controller: CompositeFormController, onCancel: (() -> Unit)?, header: @Composable () -> Unit = {}) {

    val state by controller.uiState.collectAsStateWithLifecycle()

    val sessions = koinInject<SessionStore>()
    val session by sessions.session.collectAsStateWithLifecycle()
    val spec = controller.spec

    // The lambda reads controller.edited each time it is called, so the guard sees the latest edit
    // state rather than a value captured at composition.
    GuardEdits(edited = { controller.edited }, discard = controller::forgetEdits)

    // Nothing of the form is drawn while the record is being opened or seeded.
    if (state.opening || state.seeding) {
        // Returning here also skips every dialog declared below, so none of them can show while
        // the record is opening.
        CircularProgressIndicator()
        return
    }

    state.openFailed?.let { given ->
        Alert(given, AlertKind.ERROR)
        // The failure replaces the whole form, and no confirm dialogs are composed.
        return
    }

    // The set is rebuilt only when the session changes. With no session, writes is always
    // false.
    val checkpoints = remember(session) { session?.checkpoints.orEmpty().toSet() }

    // A non-null rule locks the form: the Save button is hidden and an info alert explains why.
    val rule = controller.lockedRule(state)
    val form = Form(
        controller = controller,
        state = state,
        locked = rule != null,
        user = CurrentUser(session?.pid.orEmpty(), session?.username ?: session?.displayName.orEmpty()),
        writes = { checkpoint: String -> session?.master == true || checkpoint in checkpoints },
    )

    // This is remembered per controller and callback so the button gets a stable lambda. A null
    // onCancel hides the Cancel button.
    val backStop = onCancel?.let { remember(controller, it) { { controller.cancel(it) } } }
    val busy = state.busy
    val root = controller.root
    val handler = LocalCompositeHost.current
    val notices = LocalNotices.current
    val reports = koinInject<ReportRunner>()
    val actionScope = koinInject<CoroutineScope>()
    // Only actions whose target screen the host can open are offered.
    val actions = spec.actions.filter { handler?.canOpen?.invoke(it.opens) == true }

    val pendingAction = remember { mutableStateOf<CompositeAction?>(null) }

    val runAction = remember(controller, handler, spec) {
        { action: CompositeAction ->
            controller.saveFirst { pid -> handler?.open?.invoke(action.opens, CompositeSource(spec.name, pid)) }
        }
    }

    val pendingReport = remember { mutableStateOf<CompositeReport?>(null) }
    val ranging = remember { mutableStateOf<CompositeReport?>(null) }

    val runReport = remember(controller, notices, spec, actionScope, reports) {
        { report: CompositeReport, range: ReportRange? ->
            // Any failure becomes an error notice. A null message shows as an empty notice.
            saveThenRunReport(controller, notices, spec, actionScope, reports, report, range)
            // The lambda returns Unit so that callers do not get the launched Job.
        }
    }

    // A report that takes a date range asks for it first.
    val startReport = remember(runReport) { { report: CompositeReport ->
        onRunReportClick(runReport, ranging, report)
    } }

    // While editing, the form has to be saved before the report is made.
    val chooseReport = remember(controller, startReport) { { report: CompositeReport ->
        onReportClick(controller, startReport, pendingReport, report)
    } }

    val transfers = koinInject<TransferApi>()
    val pendingFile = remember { mutableStateOf<RecordFile?>(null) }
    val runFile = remember(controller, notices, spec, actionScope, transfers) {
        { file: RecordFile ->
            saveThenExportFile(controller, notices, spec, actionScope, transfers, file)
        }
    }
    // Exports and actions prompt only when there is something to save (nothingToSave).
    val chooseFile = remember(controller, runFile) { { file: RecordFile ->
        onExportFileClick(controller, runFile, pendingFile, file)
    } }

    val history = remember { mutableStateOf<CompositeHistory?>(null) }
    val access = LocalDataAccess.current
    val openHistory: () -> Unit = remember(controller, root) { {
        // The history dialog appears once the load hands back its result. Dismissing it resets the
        // value to null.
        updateHistory(controller, root, history)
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
            titleAndActions(controller, spec, rule, busy, backStop, actions, runAction, moreItems, pendingAction)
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
            Alert(text = "Saved.", kind = AlertKind.SUCCESS, onClose = controller::dismissSaved)
        }

        // The layout is rebuilt only when root changes, so the section order survives
        // recompositions.
        val layout = remember(root) { SectionLayout(sectionOrder(root)) }
        val allOpen = remember { mutableStateOf(false) }
        CompositionLocalProvider(LocalSectionLayout provides layout) {
            compositeFormBody(form, root, layout, allOpen)
        } }

    ConfirmDialog(
        state.confirmingDiscard,
        "Discard unsaved changes?",
        "The changes on this screen have not been saved and will be lost.",
        "Discard",
        "Keep editing",
        true,
        onConfirm = controller::confirmDiscard,
        onDismiss = controller::keepEditing,
    )

    ConfirmDialog(
        open = pendingAction.value != null,
        title = "Save and ${pendingAction.value?.label.orEmpty()}?",
        body = "The form is saved first, so what is copied is the stored record. Nothing is opened if the save is refused.",
        confirmLabel = "Yes",
        cancelLabel = "No",
        onConfirm = { runPendingAction(runAction, pendingAction) },
        onDismiss = { pendingAction.value = null },
    )

    // One dialog covers both kinds of export. startReport may open the date range dialog instead
    // of running the report at once. Both pending values are cleared on either answer.
    ConfirmDialog(
        open = pendingReport.value != null || pendingFile.value != null,
        title = "Save and Export?",
        body = "The form is saved first, so the document matches the stored record. Nothing is exported if the save is refused.",
        confirmLabel = "Yes",
        cancelLabel = "No",
        onConfirm = {
            runPendingReportAndFile(startReport, runFile, pendingReport, pendingFile)
        },
        onDismiss = {
            pendingReport.value = null
            pendingFile.value = null
        },
    )

    history.value?.let { shown -> HistoryDialog(label = spec.label, rows = shown.rows, entities = shown.entities, refresh = state.reloadToken, onDismiss = { history.value = null }) }

    ranging.value?.let { report ->
        val month = monthSoFar(session?.timeZone, nowMillis())
        ReportRangeDialog(title = report.label, initial = month, onRun = { range -> runRangeReport(runReport, report, ranging, range) }, onCancel = { ranging.value = null })
    }

    val fill = state.confirmingFill
    ConfirmDialog(
        open = fill != null,
        title = fill?.question.orEmpty(),
        body = fill?.let { "${if (it.lines == 1) "1 line is" else "${it.lines} lines are"} updated. A line nothing new is found for keeps what it has." },
        confirmLabel = "Update",
        cancelLabel = "Leave as is",
        onConfirm = controller::confirmHeaderFill,
        onDismiss = controller::leaveHeaderFill,
    )

    ConfirmDialog(
        open = state.confirmingSave,
        title = "Save changes?",
        body = "This replaces the stored ${spec.label} with what is on screen.",
        confirmLabel = "Save",
        cancelLabel = "Keep editing",
        onConfirm = controller::confirmSave,
        onDismiss = controller::keepEditing,
    )
}

@Composable
@Suppress("LongParameterList")
private fun NodeSection(
    form: Form,
    node: NodeSpec,
    parent: NodeSpec?,
    flat: Boolean,
) {
    val controller = form.controller
    val state = form.state
    val tree = state.tree
    val isRoot = node.path.isEmpty()
    val linkedId = tree.linkedId(node.path)
    // The root is always edited in place. Only other nodes take their mode from the tree's modes
    // and linked id.
    val mode = if (isRoot) {
        NodeMode.EDIT
    } else {
        effectiveMode(
            node,
            tree.modes,
            linkedId,
        )
    }
    // The node's editable row, only when it belongs to the linked id.
    val selected = if (isRoot) state.rows[""] else state.rows[node.path]?.takeIf { it.pid() == linkedId }
    val isGlass = node.presentation == Presentation.EXPANDED
    // A path with no populated entry compares as "", which also matches an empty linked id. So
    // hydrated alone can be true with nothing linked, and selectedReady checks linkedId as well.
    val hydrated = (state.populated[node.path] ?: "") == linkedId
    val selectedReady = mode == NodeMode.CREATE || (
        linkedId.isNotEmpty() && hydrated
        )
    val starts = startsRow(node, linkedId)
    // Glass only opens for editing once the linked row has been populated.
    val disabled = form.locked || node.viewOnly || (isGlass && !selectedReady)
    // Sealing applies only once a root id exists, so a form with an empty root id can still swap
    // rows.
    val setLock = node.lockOnEdit && state.rootId.isNotEmpty()
    // Keyed by path, so each node keeps its own dialog state.
    val openState = remember(node.path) { mutableStateOf(false) }

    // The node's own inputs. `hasBody` says whether there is anything to show for the node itself.
    val fields: @Composable () -> Unit = {
        nodeSectionBody(form, node, disabled, starts, isRoot, state, linkedId, mode)
    }
    val hasBody = node.fields.isNotEmpty() || node.gaps.isNotEmpty() ||
        node.component != null
    val body: @Composable () -> Unit = { NodeSectionComponent(node, controller, isRoot, state, linkedId, disabled, fields) }
    // Children render flat inside a glass node, or inside a flat INLINE node.
    val nestedFlat = isGlass || (flat && node.presentation == Presentation.INLINE)
    val children: @Composable () -> Unit = { NodeSectionChildren(node, form, nestedFlat) }
    // Collections belong to the root id at the root and to the linked id elsewhere.
    val ownerId = if (isRoot) state.rootId else linkedId
    val collections: @Composable () -> Unit = {
        NodeSectionCollections(node, controller, ownerId, disabled, state, form)
    }
    // True when at least one child is marked as a collection. The flat and non-root layouts use it
    // to decide whether to render collections.
    val hasCollections = node.children.any { it.collection }
    val invalid = controller.failedIn(node, state)
    when (node.presentation) {
        Presentation.TABLE, Presentation.LINKS, Presentation.INLINE,
        Presentation.LINES,
        -> {
            if (flat) {
                // Flat: no own container, just stack the body, children and any collections in one column.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (hasBody) body()
                    children()
                    if (hasCollections) Column { collections() }
                }
            } else {
                // Own container. Only the root panel carries the node heading.
                if (isRoot) {
                    Column {
                        SectionPanel(node, invalid, node.heading) { NodeSectionBody(body) }
                        children()
                        collections()
                    }
                } else {
                    // Non-root: body, children and collections in one panel.
                    SectionPanel(node, invalid) { nodeSectionContent(body, node, hasCollections, children, collections) }
                }
            }
        }
        else -> {
            // A single linked row: a summary with a picker dialog, or a glass view when expanded.
            val linked = state.tree.linked[node.path]
            // Prefer the editable row's label, then the linked entry's, else an empty summary.
            val rawSummary = if (selected != null) {
                rowLabel(selected, node.displayFields)
            } else if (linked != null && linked.isNotEmpty()) {
                rowLabel(linked, node.displayFields)
            } else {
                ""
            }
            // Show the loading text only while the row is being read and no summary is available.
            val summary = if (node.path in state.reading && rawSummary.isEmpty())
                "Loading…" else rawSummary
            // Only a non-empty label from the editable row serves as a key. Labels taken from the
            // linked entry give null.
            val summaryKey = if (selected != null && rawSummary.isNotEmpty()) rawSummary else null
            // Picking another row is off while the form is locked or the node is sealed.
            val swapLocked = form.locked || setLock
            // Keyed on openState, so the same callback is kept across recompositions.
            val open: () -> Unit = remember(openState) { { openState.value = true } }
            val dialog: @Composable () -> Unit = { NodeSection(openState, form, node, mode, selected, linked, controller, body, children) }
            // Windows at least smallWidth wide get a fixed 360dp box. Narrower ones use the full
            // width.
            val boxWidth = if (windowWidth() >= smallWidth) {
                Modifier.width(360.dp)
            } else {
                Modifier.fillMaxWidth()
            }
            if (isGlass) {
                val noteGlass = when {
                    mode == NodeMode.CREATE -> "A new ${node.entityLabel} will be created when this form is saved."
                    // In edit mode the glass note stays hidden until the linked row has been
                    // populated.
                    mode == NodeMode.EDIT && selectedReady -> "Edits apply to this ${node.entityLabel} everywhere it is used, not just here."
                    else -> null
                }
                val glassPath = glassPathOf(node)
                val g = glassPath?.let { Glass(it, node, swapLocked, open) }
                val glassContent: @Composable () -> Unit = {
                    nodeSectionProviders(g, node, dialog, noteGlass, hasBody, body, children, hasCollections, form, summary, linkedId, summaryKey, swapLocked, open, boxWidth, mode, collections)
                }
                // A flat node already sits inside a parent panel, so it takes no panel of its own.
                if (flat) glassContent() else SectionPanel(node, invalid) { nodeSectionSlot(glassContent) }
            } else {
                val notePlain = when {
                    // The plain create note shows only while no row is linked. The edit note shows
                    // whether or not the row is populated.
                    mode == NodeMode.CREATE && linkedId.isEmpty() ->
                        "A new ${node.entityLabel} will be created when this form is saved."
                    mode == NodeMode.EDIT -> "Edits apply to this ${node.entityLabel} everywhere it is used."
                    else -> null
                }
                val plainContent: @Composable () -> Unit = {
                    nodeSectionColumn(dialog, form, node, summary, linkedId, summaryKey, swapLocked, open, notePlain, hasCollections, collections)
                }
                // Same flat-vs-panel rule as for the glass view.
                if (flat) plainContent() else SectionPanel(node, invalid) { nodeSectionSlot(plainContent) }
            }
        }
    }
}

private fun reportRowId(
    controller: CompositeFormController,
    path: String,
    rootId: String,
): String {
    if (path.isEmpty()) return rootId
    val s = controller.uiState.value
    return s.tree.linkedId(path).ifEmpty { s.rows[path]?.pid() ?: "" }
}

// Path of the node's first glass field, searching INLINE children depth-first; null if there is none.
private fun glassPathOf(node: NodeSpec): String? {
    node.fields.firstOrNull { it.glass }?.let { return it.path }
    for (child in node.treeChildren) {
        if (child.presentation != Presentation.INLINE) continue
        // The first INLINE child that holds a glass field wins. A child without one falls through
        // to its next sibling, and children that are not INLINE are never searched.
        return glassPathOf(child) ?: continue
    }
    return null
}

// LinkedRow draws a relationship picker with a glass button (and optional helper text) when the
// node has a dropdown, and otherwise a read-only outlined text field with its label,
// placeholder, trailing icon and helper text.
// Members declared elsewhere in the file and used here:
//   @Composable private fun GlassButton(node: NodeSpec, disabled: Boolean, onOpen: () -> Unit)
//   private fun onLinkedPick(form: Form, node: NodeSpec, pid: String, unused: String?)
//   @Composable private fun linkedRowLabel(node: NodeSpec, text: String)
//   @Composable private fun linkedRowText(text: String)
//   private fun linkedRowDescription(label: String?, node: NodeSpec, receiver: SemanticsPropertyReceiver)
//   private fun ignoreLinkedValue(value: String)
//   @Composable private fun NoSelectionText(node: NodeSpec)
//   @Composable private fun GlassIconButton(node: NodeSpec, disabled: Boolean, onOpen: () -> Unit)
@Composable
private fun LinkedRow(
    form: Form,
    node: NodeSpec,
    displayed: String,
    linkedId: String?,
    linkedLabel: String?,
    label: String?,
    disabled: Boolean,
    onOpen: () -> Unit,
    modifier: Modifier,
    /**
     * Muted subtext rendered under the field.
     */
    helper: String? = null,
) {
    // A linked reference row with a dropdown renders through the relationship picker, with the
    // glass button beside it on the same row.
    val dropdown = node.dropdown
    if (dropdown != null) {
        // The picker + button row sits in a Column, with the helper subtext under it when present.
        Column(modifier = modifier) {
            // Top alignment keeps the glass button pinned to the top of the row if the picker
            // grows taller.
            Row(verticalAlignment = Alignment.Top) {
                // The picker's label falls back to node.label, so it always gets a label, even
                // when this row passes none.
                RelationshipPicker(
                    relationship = dropdown,
                    value = linkedId.orEmpty(),
                    valueLabel = linkedLabel,
                    onChange = remember(form, node) { { pid, s -> onLinkedPick(form, node, pid, s) } },
                    modifier = Modifier.weight(1f),
                    enabled = !disabled,
                    // Required only when the row carries its own label and the node is required.
                    required = label != null && node.required,
                    label = label ?: node.label,
                    limit = node.dropdownLimit,
                )
                // The GlassButton right beside the picker; it triggers onOpen.
                Box(modifier = Modifier.padding(top = 8.dp)) {
                    GlassButton(node, disabled, onOpen)
                }
            }
            // A null helper draws no Text at all, so no empty line is added under the row.
            if (helper != null) {
                Text(
                    text = helper,
                    modifier = Modifier.padding(horizontal = 14.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Returning here keeps the read-only text field below from also being drawn under the
        // picker.
        return
    }
    // A null slot, rather than an empty lambda, leaves OutlinedTextField without a label when the
    // row has none.
    val labelSlot = label?.let { l ->
        @Composable { linkedRowLabel(node, l) }
    }
    // Likewise, a null helper leaves out the supporting-text area entirely.
    val helperSlot = helper?.let { h ->
        @Composable { linkedRowText(h) }
    }
    // The field is read-only, so the value changes only through the picker or onOpen;
    // onValueChange is still required by OutlinedTextField.
    OutlinedTextField(
        modifier = modifier.semantics { linkedRowDescription(label, node, this) },
        value = displayed,
        onValueChange = remember { { value -> ignoreLinkedValue(value) } },
        readOnly = true,
        label = labelSlot,
        placeholder = { NoSelectionText(node) },
        trailingIcon = { GlassIconButton(node, disabled, onOpen) },
        singleLine = true,
        supportingText = helperSlot,
    )
}

@Composable
private fun NodeFields(
    form: Form,
    node: NodeSpec,
    disabled: Boolean,
    rowExists: Boolean,
) {
    val panel = LocalPanel.current
    val glass = LocalGlass.current
    val cells = mutableListOf<GridCell>()
    node.fields.forEachIndexed { i, field ->
        nodeFieldsGapsAt(node, cells, i)
        cells += GridCell(field.span) {
            NodeFieldControl(
                form = form,
                node = node,
                field = field,
                disabled = disabled,
                rowExists = rowExists,
                panel = panel,
                glass = glass,
            )
        }
    }
    // A final call with index fields.size adds any gaps that fall after the last field, which the
    // per-field loop never reaches.
    nodeFieldsGapsAt(node, cells, node.fields.size)
    // With no fields and no gaps, no grid is emitted at all.
    if (cells.isNotEmpty()) SpanGrid(cells) else Unit
}

/** A blank cell for every gap that starts at field index [i]. */
private fun nodeFieldsGapsAt(node: NodeSpec, cells: MutableList<GridCell>, i: Int) {
    node.gaps.filter { it.at == i }.forEach { gap -> cells += GridCell(gap.span, blank = true) {} }
}

@Composable
private fun GlassButton(node: NodeSpec, disabled: Boolean, onOpen: () -> Unit) {
    Tooltip(
        text = "Find, edit or create a ${node.entityLabel}",
    ) {
        IconButton(onClick = onOpen, enabled = !disabled) {
            // Above 1.1 font scale the icon grows to 22dp, otherwise 18dp.
            Icon(
                Icons.Default.Search,
                "Find/create ${node.entityLabel}",
                modifier = Modifier.size(if (LocalDensity.current.fontScale > 1.1f) 22.dp else 18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

// Dialog for a node's linked record, with tabs to switch between the node's modes.
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun RelationshipDialog(
    form: Form,
    node: NodeSpec,
    mode: NodeMode,
    linked: JsonObject?,
    onClose: () -> Unit,
    onPick: (JsonObject) -> Unit,
    fields: @Composable () -> Unit,
) {
    val controller = form.controller
    val registry: EntityRegistry = koinInject()
    // Empty when there is no linked record or it has no id. The label stays empty in either case.
    val linkedId = linked?.pid().orEmpty()
    val linkedLabel = linked?.takeIf { linkedId.isNotEmpty() }
        ?.let { rowLabel(it, node.displayFields) }.orEmpty()

    val expanded = node.presentation == Presentation.EXPANDED
    val viewOnly = node.viewOnly
    // `EDIT` is offered only for a popup with a linked record; a view-only node never
    // offers `CREATE`.
    val available = node.modes.filterNot { mode ->
        (mode == NodeMode.EDIT && (expanded || linkedId.isEmpty())) ||
            (viewOnly && mode == NodeMode.CREATE)
    }
    // An expanded node shows `CREATE` or `PICK`; a popup shows the requested mode. Either
    // falls back to the first available mode, then to `PICK`.
    val showing = (if (expanded) {
        if (mode == NodeMode.CREATE) NodeMode.CREATE else NodeMode.PICK
    } else {
        mode
    }).takeIf { it in available } ?: available.firstOrNull() ?: NodeMode.PICK

    // Moves a popup off a mode it does not offer.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the dialog opens and does not repeat if the mode
        // changes later. An expanded node needs no correction, because `showing` already maps it
        // to an offered mode.
        if (!expanded && mode !in available) controller.choose(node, available.firstOrNull() ?: NodeMode.PICK)
    }

    // In a popup, tapping the current mode's tab does nothing. An expanded node always reports the
    // tab, since its requested mode can differ from the one shown.
    val onTab: (NodeMode) -> Unit = { next ->
        if (expanded || next != mode) controller.choose(node, next)
    }

    AppDialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        relationshipDialogFrame {
            // Picking closes a popup but leaves an expanded dialog open. Every mode other than
            // `PICK` shows the node's fields.
            RelationshipDialogContent(
                node, linkedLabel, available, showing, registry,
                onPick = { picked ->
                    onPick(picked)
                    if (!expanded) onClose()
                },
                viewOnly, fields, expanded, onTab, onClose,
            )
        }
    }
}

@Composable
private fun TableSection(form: Form, parent: NodeSpec, node: NodeSpec, parentId: String) {
    val registry: EntityRegistry = koinInject()
    val parentSpec = registry.find(parent.entity)
    // Relationships are searched before child collections; the first name match wins.
    val relationship = parentSpec?.let { spec ->
        (spec.relationships + spec.childCollections).firstOrNull { it.name == node.relationship }
    }
    if (parentSpec == null || relationship == null) {
        Alert("${parent.entityLabel} has no collection ${node.relationship}.", AlertKind.WARNING)
        return
    }
    // An empty id means the parent has no saved record yet.
    if (parentId.isEmpty()) {
        Alert(
            if (parent.path.isEmpty()) "Save this ${parent.entityLabel} first: ${node.entityLabel} rows " +
                "point at one that exists."
            else "Find or create the ${parent.entityLabel} above first: ${node.entityLabel} rows " +
                "point at one that exists.",
            AlertKind.INFO
        )
        return
    }
    val target = registry.find(node.entity)
    val readOnly = node.readOnly || form.locked
    // New rows are offered only when the section is writable and the target entity allows writes.
    val offerNew = !readOnly && target != null && form.writes(target.writeCode)
    val host = LocalCompositeHost.current
    // Resolve a row-opening screen only when rows open on a screen the host can open.
    val rowScreen = node.rowScreen?.takeIf {
        node.rowView == RowView.SCREEN && host != null && host.canOpen(it)
    }
    // Keying on parentId and reloadToken discards the list's remembered state, so it reloads when
    // the parent changes or a reload is requested.
    key(parentId, form.state.reloadToken) {
        // The parent's current row values plus "pid"; "pid" is added last, so it overrides any
        // same-named field. With no row at parent.path, owner holds only "pid".
        val owner = JsonObject(form.state.rows[parent.path].orEmpty() + ("pid" to JsonPrimitive(parentId)))
        RelatedList(
            parent = parentSpec,
            parentRow = owner,
            relationship = relationship,
            embedded = true,
            offerNew = offerNew,
            editRows = node.rowEdit && !readOnly && target != null &&
                !target.readOnly && form.writes(target.writeCode),
            viewRows = node.rowView == RowView.DIALOG,
            // Opening a row shows it on the row screen, keyed by the row's id.
            openRow = if (rowScreen != null && host != null) {
                // Remembering keeps one callback instance while host and rowScreen stay the same.
                remember(host, rowScreen) { showRow(host, rowScreen) }
            } else null
        )
    }
}

// ─── the linked-records body ──────────────────────────────────────────────────
//
// The linked records of one set node: its heading, any problem, the picker with
// the linked rows as chips, an optional search dialog and a status line.
@Composable
private fun LinkSet(
    form: Form,
    parent: NodeSpec,
    node: NodeSpec,
    rowId: String,
    disabled: Boolean,
) {
    // A node without links renders nothing.
    val links = node.links ?: return
    val registry = koinInject<EntityRegistry>()
    val titled = LocalSectionTitled.current

    val set = form.state.tree.sets[node.path]
    // A row with a non-empty id whose set is not read yet is waiting. A new row has an empty id,
    // so it has nothing to read and never waits.
    val waiting = rowId.isNotEmpty() && set == null
    val problem = form.state.setProblems[node.path]
    val rows = set.orEmpty()
    // Picking, removing and searching stay off until the set is read, so edits never start from an
    // empty placeholder list.
    val inert = disabled || waiting

    // Whether the search dialog is open.
    var finding by remember { mutableStateOf(false) }

    // Keyed on rows so each pick is added to the current list rather than one captured on an
    // earlier pass.
    val add = remember(rows, form, node) {
        linkAdder(rows, form, node)
    }
    // The set's relationship as a many-to-many picker spec.
    val picker = RelationshipSpec(
        name = node.relationship.orEmpty(),
        label = node.label,
        kind = RelationKind.MANY_TO_MANY,
        target = node.entity,
        targetLabel = node.entityLabel,
        displayFields = node.displayFields,
        nullable = true,
        picker = links.picker,
    )

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Skipped when the enclosing section already shows a title.
        if (!titled) Text(node.label, style = MaterialTheme.typography.titleMedium)
        problem?.let { Alert(it, AlertKind.ERROR) }
        // The linked rows as chips, shown as the picker's leading content.
        val chips: @Composable () -> Unit = {
            linkSetRows(rows, node, inert, form)
        }
        // The search button sits beside the picker, not inside it.
        Row(verticalAlignment = Alignment.Top) {
            // The picker is not bound to one value, so value and onChange are inert. Picks arrive
            // only through onPick, and chosen marks rows already linked.
            RelationshipPicker(
                relationship = picker,
                value = "",
                valueLabel = null,
                error = null,
                onChange = { _, _ -> },
                exclude = rows.mapNotNull { it.pid() }.toSet(),
                enabled = !inert,
                limit = links.search?.limit,
                label = node.label,
                role = ShortcutRole.TEXT,
                onRow = add,
                modifier = Modifier.weight(1f),
                leading = chips.takeIf { rows.isNotEmpty() },
                placeholder = if (rows.isEmpty()) null else "Add ${node.entityLabel}",
            )
            // The search button needs both a search config and a registered target entity; without
            // either, only the picker shows.
            val target = registry.find(node.entity)
            if (links.search != null && target != null) {
                // Padded down so the button lines up with the picker's field.
                Box(Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
                    Tooltip("Find a ${target.label}") {
                        IconButton(
                            enabled = !inert,
                            onClick = { finding = true },
                        ) {
                            Icon(Icons.Outlined.Search, contentDescription = "Find a ${node.entityLabel}")
                        }
                    }
                }
                if (finding) {
                    // A pick closes the dialog first, then adds the row as the inline picker
                    // would.
                    SearchDialog(
                        target = target,
                        search = links.search,
                        label = node.label,
                        onClose = { finding = false },
                        onPick = { row ->
                            finding = false
                            add(row)
                        },
                    )
                }
            }
        }
        // Muted status line: a loading note while waiting, otherwise how links are saved.
        Text(
            when {
                // If a problem is shown, the loading note gives way to the save note even while
                // waiting.
                waiting && problem == null -> "Reading the ${node.label.lowercase()} as they stand…"
                else -> "Saved with this form. A ${node.entityLabel} removed here is unlinked, not deleted."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun RequiredLegend() {
    Text(
        requiredLabel("Required fields are marked with an asterisk"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Colours for an inline alert: the main hue of the kind's theme token, a
 * background wash, and a text colour, each mixed from a lightened main hue
 * toward white or black by a fixed amount. On a dark theme the background is
 * darkened and the text lightened instead.
 *
 * Returns Triple(mainColor, bgColor, textColor).
 */
@Composable
fun alertColors(kind: AlertKind): Triple<Color, Color, Color> {
    val tokens = LocalAppTheme.current.tokens
    // This when is an expression, so a new AlertKind will not compile until it gets a branch here.
    val main = when (kind) {
        AlertKind.INFO -> tokens.info
        AlertKind.WARNING -> tokens.warning
        AlertKind.ERROR -> tokens.error
        AlertKind.SUCCESS -> tokens.success
    }
    // Compose lerp's fraction is the share taken from the second colour: 0.2 mixes in 20% white,
    // and the 0.90 background step keeps only 10% of the lightened hue.
    val light = lerp(main, Color.White, 0.2f)
    val bg = if (tokens.dark) lerp(light, Color.Black, 0.90f) else lerp(light, Color.White, 0.90f)
    val text = if (tokens.dark) lerp(light, Color.White, 0.60f) else lerp(light, Color.Black, 0.60f)
    return Triple(main, bg, text)
}

/**
 * Inline error/warning/info/success message with a themed tinted background
 * and, with an [onClose], a close button. An ERROR alert is also reported through [ShownError].
 */
@Composable
fun Alert(text: String, kind: AlertKind, onClose: (() -> Unit)? = null) {
    // This runs on every composition of an ERROR alert, so the error is reported again whenever
    // the alert recomposes, not just when it first appears.
    if (kind == AlertKind.ERROR) ShownError(text)
    val (main, bg, color) = alertColors(kind)
    val shape = MaterialTheme.shapes.small
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = bg,
        contentColor = color,
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text all the width the button leaves, so long messages wrap
            // instead of pushing the button out.
            Text(
                text,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // The close button is shown only when there is an onClose to call.
            if (onClose != null) IconButton(onClick = onClose) {
                androidx.compose.material3.Icon(
                    Icons.Default.Close,
                    "Close",
                    Modifier.size(18.dp),
                    tint = main,
                )
            }
        }
    }
}

internal fun reportWithRowId(controller: CompositeFormController, report: CompositeReport, notices: Notices?, spec: CompositeSpec, appScope: CoroutineScope, reports: ReportRunner, range: ReportRange?, rootId: String) {
    val rowId = reportRowId(controller, report.node, rootId)
    // An empty row id means there is no row to report over yet, so the user gets a notice instead
    // of a call; the notice falls back to the spec label when the report has no node.
    if (rowId.isEmpty()) notices?.show("There is no ${report.node.ifEmpty { spec.label }} to run this report over yet.")
    else appScope.launch { runCompositeReport(reports, report, rowId, range, notices) }
}

internal fun saveThenRunReport(controller: CompositeFormController, notices: Notices?, spec: CompositeSpec, appScope: CoroutineScope, reports: ReportRunner, report: CompositeReport, range: ReportRange?) {
    // Unsaved edits are saved first, and the report runs over the root id that the save hands
    // back.
    controller.saveFirst { rootId -> reportWithRowId(controller, report, notices, spec, appScope, reports, range, rootId) }
}

internal fun onRunReportClick(runReport: (CompositeReport, ReportRange?) -> Unit, ranging: MutableState<CompositeReport?>, report: CompositeReport) {
    // Reports that take a range are held in ranging until a range is chosen; all others run at
    // once with a null range.
    if (report.range) ranging.value = report else runReport(report, null)
}

/** Runs the report now when nothing is unsaved; otherwise holds it as the pending report. */
internal fun onReportClick(controller: CompositeFormController, startReport: (CompositeReport) -> Unit, pendingReport: MutableState<CompositeReport?>, report: CompositeReport) {
    if (controller.nothingToSave()) startReport(report) else pendingReport.value = report
}

internal fun exportWithRootId(notices: Notices?, spec: CompositeSpec, appScope: CoroutineScope, transfers: TransferApi, file: RecordFile, rootId: String) {
    // An empty root id means there is no saved record yet, so nothing is exported.
    if (rootId.isEmpty()) notices?.show("There is no ${spec.label} to export yet.")
    else appScope.launch { runCompositeFile(transfers, spec, rootId, file, notices) }
}

internal fun saveThenExportFile(controller: CompositeFormController, notices: Notices?, spec: CompositeSpec, appScope: CoroutineScope, transfers: TransferApi, file: RecordFile) {
    controller.saveFirst { rootId -> exportWithRootId(notices, spec, appScope, transfers, file, rootId) }
}

internal fun onExportFileClick(controller: CompositeFormController, runFile: (RecordFile) -> Unit, pendingFile: MutableState<RecordFile?>, file: RecordFile) {
    if (controller.nothingToSave()) runFile(file) else pendingFile.value = file
}

/** The id linked to a path, falling back to the pid of the row at that path. */
internal fun historyRootPath(now: CompositeUiState, path: String): String {
    // A linked id takes precedence; the row's pid is used only when no id is linked.
    val linked = now.tree.linkedId(path); if (linked.isNotEmpty()) return linked
    // A path with no row gives an empty id rather than null.
    return now.rows[path]?.pid().orEmpty()
}

/** Build the history track for whatever root is loaded. */
internal fun updateHistory(controller: CompositeFormController, root: NodeSpec, history: MutableState<CompositeHistory?>) {
    val now = controller.uiState.value
    history.value = compositeHistory(root, now.rootId) { path -> historyRootPath(now, path) }
}

private fun toggleAllOpen(layout: SectionLayout, allOpen: MutableState<Boolean>) {
    // Flip the flag first so that openAll receives the new value.
    allOpen.value = !allOpen.value
    layout.openAll(allOpen.value)
}
/** The host gate: without a host no screen opens; otherwise the host decides. */
internal fun canOpenScreen(host: CompositeHost?, screen: String): Boolean = host?.canOpen?.invoke(screen) ?: false

@Composable
private fun FlowRowScope.titleAndActions(
    controller: CompositeFormController, spec: CompositeSpec, rule: ReadOnlyRule?, busy: Boolean,
    cancel: (() -> Unit)?, actions: List<CompositeAction>, runAction: (CompositeAction) -> Unit,
    moreItems: List<MoreItem>, pendingAction: MutableState<CompositeAction?>,
) {
    val title = if (controller.editing) spec.label else "New ${spec.label}"
    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // Save and its shortcut appear only when there is no read-only rule.
        if (rule == null) {
            // Both are disabled while busy or while a tenant is still needed.
            val enabled = !busy && !controller.needsTenant
            // The save button and its shortcut share the same enabled state.
            val onSave = remember(controller) { CompositeSaveFirst(controller) }
            val onSaveShortcut = remember(controller) { CompositeSaveSecond(controller) }
            Button(onSave,
                Modifier.shortcut(onSaveShortcut, action = ShortcutAction.SAVE, enabled = enabled),
                enabled = enabled) { Text("Save") }
        }
        if (cancel != null) TextButton(cancel,
            Modifier.shortcut(cancel, action = ShortcutAction.CANCEL)) { Text("Cancel") }
        actions.forEach { action ->
            // Run at once when nothing is unsaved; otherwise hold the action as pending.
            val enabled = !busy && !controller.needsTenant
            // The unsaved check runs on each press, not once during composition; the key list
            // rebuilds the lambda when the controller, runner or action changes.
            val press: () -> Unit = remember(controller, runAction, action) { { if (controller.nothingToSave()) runAction(action) else pendingAction.value = action } }
            OutlinedButton(press, Modifier.shortcut(press, enabled = enabled), enabled = enabled) { Text(action.label) }
        }
        // MoreMenu receives the opposite of enabled, so it is disabled under the same conditions
        // as the buttons.
        MoreMenu(moreItems, busy || controller.needsTenant)
    }
}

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
    CompositeForm(controller, onCancel, header ?: {})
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
        disabled = inert && (!starts || form.locked || node.viewOnly),
        rowExists = if (isRoot) {
            state.rootId.isNotEmpty()
        } else {
            // A non-root node in CREATE mode never counts as linked, even with an id.
            linkedId.isNotEmpty() && mode != NodeMode.CREATE
        },
    )
}

// Private composable helpers of NodeSection: a node's component, its child sections,
// its collection sections and a wrapped body.

/**
 * Renders [fields] inside the node's section component when it has one; otherwise
 * renders [fields] directly. A root node is bound to the state's root id, any other
 * node to [linkedId].
 */
@Composable
private fun NodeSectionComponent(
    node: NodeSpec,
    controller: CompositeFormController,
    isRoot: Boolean,
    state: CompositeUiState,
    linkedId: String,
    inert: Boolean,
    fields: @Composable () -> Unit,
) {
    if (node.component != null) {
        // A root node ignores linkedId and binds to state.rootId.
        SectionComponent(SectionSlot(node, controller, if (isRoot) state.rootId else linkedId, inert, fields))
    } else {
        fields()
    }
}

/** Direct tree children, each rendered as its own section keyed by its path. */
@Composable
private fun NodeSectionChildren(node: NodeSpec, form: Form, childrenFlat: Boolean) {
    node.treeChildren.forEach { child ->
        key(child.path) { NodeSection(form, child, parent = node, flat = childrenFlat) }
    }
}

/**
 * Collection children, each in its own panel. A line collection whose slot hides it
 * is skipped.
 */
@Composable
private fun NodeSectionCollections(
    node: NodeSpec,
    controller: CompositeFormController,
    rowId: String,
    inert: Boolean,
    state: CompositeUiState,
    form: Form,
) {
    node.children.filter { it.collection }.forEach { col ->
        key(col.path) {
            val slot = CollectionSlot(node, col, controller, rowId, inert)
            // The slot is built before the check because hidesCollection is asked of it; a hidden
            // collection skips its panel only, and the loop goes on to the next.
            val hidden = col.presentation == Presentation.LINES && hidesCollection(slot)
            // Only line collections can mark their panel as failed; tables, link sets and other
            // presentations always pass false.
            if (!hidden) SectionPanel(col, col.presentation == Presentation.LINES && controller.failedIn(col, state)) {
                when (col.presentation) {
                    Presentation.TABLE -> TableSection(form, node, col, rowId)
                    Presentation.LINKS -> LinkSet(form, node, col, controller.setOwner(node, state), inert)
                    else -> CollectionComponent(slot)
                }
            }
        }
    }
}

/** Renders [body] as wrapped content. */
@Composable
private fun NodeSectionBody(body: @Composable () -> Unit) {
    body()
}

/** Content of a node section: the body, then the child tree and the collections when present. */
@Composable
private fun nodeSectionContent(
    body: @Composable () -> Unit,
    node: NodeSpec,
    hasCollections: Boolean,
    children: @Composable () -> Unit,
    collections: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        body()
        // Emitted only when tree children exist, so an empty wrapper never adds a stray 12dp gap
        // from spacedBy.
        if (node.treeChildren.isNotEmpty()) {
            Column { children() }
        }
        if (hasCollections) {
            Column { collections() }
        }
    }
}

/** Applies the picked value to the node and closes the picker. */
private fun onNodePicked(
    controller: CompositeFormController,
    node: NodeSpec,
    open: MutableState<Boolean>,
    picked: JsonObject,
) {
    // The pick is applied before closing, so if it throws, the picker stays open.
    controller.pick(node, picked)
    open.value = false
}

@Composable
private fun NodeSection(
    open: MutableState<Boolean>,
    form: Form,
    node: NodeSpec,
    mode: NodeMode,
    row: JsonObject?,
    linked: JsonObject?,
    controller: CompositeFormController,
    body: @Composable () -> Unit,
    children: @Composable () -> Unit
) {
    // The dialog exists only while this is true, and dismissing it sets this back to false.
    if (open.value) {
        // The dialog gets no glass or panel from the enclosing section.
        CompositionLocalProvider(
            LocalGlass provides null,
            LocalPanel provides null
        ) {
            // The selection uses row when it is non-null and falls back to linked otherwise.
            RelationshipDialog(
                form = form,
                node = node,
                mode = mode,
                linked = row ?: linked,
                onClose = remember(open) { { open.value = false } },
                onPick = remember(controller, node, open) {
                    // Kept across recompositions until controller, node or open changes.
                    fun(picked: JsonObject) { onNodePicked(controller, node, open, picked) }
                }
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    body()
                    children()
                }
            }
        }
    }
}

// Content of a node section: an optional linked row, an optional note, the body, the children and the collections.
@Composable
private fun nodeSectionContent(
    glass: Glass?,
    note: String?,
    hasBody: Boolean,
    body: @Composable () -> Unit,
    children: @Composable () -> Unit,
    hasCollections: Boolean,
    form: Form, node: NodeSpec, displayed: String, linkedId: String, linkedLabel: String?,
    findDisabled: Boolean, openDialog: () -> Unit,
    boxWidth: Modifier, mode: NodeMode,
    collections: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The linked row is shown only when no overlay applies.
        if (glass == null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                LinkedRow(
                    form,
                    node,
                    displayed,
                    linkedId,
                    linkedLabel,
                    null,
                    findDisabled,
                    openDialog,
                    boxWidth,
                    null,
                )
            }
        }
        if (note != null) {
            Text(
                note,
                color = if (mode == NodeMode.EDIT) WARNING else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        if (hasBody) {
            body.invoke()
        }

        children.invoke()
        if (hasCollections) {
            Column(verticalArrangement = Arrangement.Top) {
                collections.invoke()
            }
        }
    }
}

/** Открывает стекло и узел секции ([LocalGlass]/[LocalPanel]) для её содержимого, затем рисует диалог. */
@Composable
private fun nodeSectionProviders(
    glass: Glass?,
    node: NodeSpec,
    dialog: @Composable () -> Unit,
    note: String?,
    hasBody: Boolean,
    body: @Composable () -> Unit,
    children: @Composable () -> Unit,
    hasCollections: Boolean,
    form: Form, displayed: String, linkedId: String, linkedLabel: String?,
    findDisabled: Boolean, openDialog: () -> Unit,
    boxWidth: Modifier, mode: NodeMode,
    collections: @Composable () -> Unit,
) {
    // Only the section content sees this glass and node, and nested sections can provide their
    // own.
    CompositionLocalProvider(LocalGlass provides glass, LocalPanel provides node) {
        nodeSectionContent(
            glass, note, hasBody, body, children, hasCollections,
            form, node, displayed, linkedId, linkedLabel, findDisabled, openDialog, boxWidth, mode, collections,
        )
    }
    // The dialog is drawn outside the provider block, so inside it LocalGlass and LocalPanel read
    // their null defaults.
    dialog()
}

@Composable
private fun nodeSectionSlot(content: @Composable () -> Unit) {
    content()
}

@Composable
private fun nodeSectionColumn(
    dialog: @Composable () -> Unit,
    form: Form, node: NodeSpec, displayed: String, linkedId: String, linkedLabel: String?,
    findDisabled: Boolean, openDialog: () -> Unit,
    note: String?,
    hasCollections: Boolean,
    collections: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Строка привязки узла на всю ширину колонки.
        LinkedRow(
            form, node, displayed, linkedId, linkedLabel, node.label, findDisabled, openDialog,
            Modifier.fillMaxWidth(),
            note,
        )
        // Коллекции — отдельной колонкой под строкой привязки.
        if (hasCollections) {
            // Items in the collections slot are stacked without the outer 12.dp gaps between them.
            Column(verticalArrangement = Arrangement.Top) { collections() }
        }
    }
    // The dialog is a sibling of the column, so it gets none of the 12.dp spacing.
    dialog()
}

/** Выбор сущности в строке привязки; пустой id снимает привязку. */
private fun onLinkedPick(form: Form, node: NodeSpec, pid: String, unused: String?) {
    // Only a non-empty id reaches identity(), and the empty string is passed on as null.
    form.controller.pick(node, if (pid.isEmpty()) null else identity(pid))
}

/** Ярлык строки привязки; обязательный узел — через [requiredLabel]. */
@Composable
private fun linkedRowLabel(node: NodeSpec, text: String) {
    // Both branches give an AnnotatedString, so the same Text overload serves required and
    // optional nodes.
    Text(if (node.required) requiredLabel(text) else AnnotatedString(text))
}

/** Текст строки привязки. */
@Composable
private fun linkedRowText(text: String) {
    Text(text)
}

@Composable
private fun LinkedRowButton(node: NodeSpec, disabled: Boolean, onOpen: () -> Unit) {
    GlassButton(node, disabled, onOpen)
}

/** Falls back to the node's label when no row label is given. */
private fun linkedRowDescription(label: String?, node: NodeSpec, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label ?: node.label
}

private fun ignoreLinkedValue(@Suppress("UNUSED_PARAMETER") value: String) = Unit

@Composable
private fun NoSelectionText(node: NodeSpec) {
    Text("No ${node.entityLabel} selected")
}

/** Icon button that opens the picker for [node]. */
@Composable
private fun GlassIconButton(node: NodeSpec, disabled: Boolean, onOpen: () -> Unit) {
    // The keyboard shortcut follows the same disabled flag as the button, so neither can open the
    // picker while disabled.
    IconButton(
        onClick = onOpen,
        enabled = !disabled,
        modifier = Modifier
            .semantics { contentDescription = "Choose ${node.label}" }
            .shortcut(onClick = onOpen, enabled = !disabled),
    ) {
        Text(text = ">")
    }
}

/** A field is inert when the node is disabled, the field is read-only, or it locks once its row exists. */
@Suppress("LongParameterList")
@Composable
private fun NodeFieldControl(
    form: Form,
    node: NodeSpec,
    field: CompositeFieldSpec,
    disabled: Boolean,
    rowExists: Boolean,
    panel: NodeSpec?,
    glass: Glass?,
) {
    FieldControl(
        form = form,
        node = node,
        field = field,
        inert = disabled || field.readOnly || (field.lockOnEdit && rowExists),
        panel = panel,
        glass = glass,
    )
}

internal fun onFieldText(controller: CompositeFormController, node: NodeSpec, field: CompositeFieldSpec, beneath: NodeSpec?, text: String) = controller.onValue(node, field, text, panel = beneath)

/**
 * An empty label is passed as null, so an empty string never reaches the controller as a label.
 */
internal fun onFieldPair(controller: CompositeFormController, node: NodeSpec, field: CompositeFieldSpec, beneath: NodeSpec?, pid: String, label: String) = controller.onValue(node, field, pid, label.ifEmpty { null }, beneath)

private fun fieldNameDescription(field: CompositeFieldSpec, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = field.label
}

private fun ignoreFieldValue(@Suppress("UNUSED_PARAMETER") value: String) = Unit

@Composable
private fun FieldLabel(field: CompositeFieldSpec) {
    Text(field.label)
}

private fun fieldToggleDescription(field: CompositeFieldSpec, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = field.label
}

/**
 * The toggle state goes through the same string channel as text, as "true" or "false".
 */
private fun onToggled(onValue: (String) -> Unit, checked: Boolean) = onValue(checked.toString())

internal fun onTypedValue(inert: Boolean, scale: Int?, onValue: (String) -> Unit, typed: String) {
    // Typed text is forwarded only for an editable field with no scale; input on an inert or
    // scaled field is discarded here, so the stored value stays unchanged.
    if (!inert && scale == null) {
        onValue(typed)
    }
}

@Composable
private fun FieldError(shownLabel: String, error: String) {
    // The error is reported with its field label and also drawn inline under the field.
    ShownError(fieldError(shownLabel, error))
    Text(error)
}

/** Trailing picker button of a field. */
@Composable
internal fun FieldGlassButton(glass: Glass) {
    GlassButton(node = glass.node, disabled = glass.disabled, onOpen = glass.onOpen)
}

private fun fieldLabelDescription(field: CompositeFieldSpec, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = field.label
}

@Composable
private fun ShownLabelText(shownLabel: String) {
    Text(shownLabel)
}

@Composable
private fun TextFieldLabelScope.OutlinedLabel(shownLabel: String) {
    Text(shownLabel)
}

@Composable
private fun FieldHint(hint: String) {
    BoxHint(hint)
}

@Composable
private fun ShownLabelCaption(shownLabel: String) {
    Text(shownLabel)
}

/** While expanded, only a change into or out of create mode is applied. */
private fun chooseMode(
    expanded: Boolean,
    node: NodeSpec,
    mode: NodeMode,
    controller: CompositeFormController,
    next: NodeMode,
) {
    // Outside expanded state every choice applies; while expanded, a switch between two modes that
    // are both not CREATE is dropped and the mode stays.
    if (!expanded || next == NodeMode.CREATE || mode == NodeMode.CREATE) {
        controller.choose(node, next)
    }
}

private fun dialogTitleDescription(title: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = title
}

/**
 * Draws one tab per entry in available, in list order, so a mode missing from the list gets no
 * tab. viewOnly changes only the EDIT label.
 */
@Composable
private fun TabsRow(
    available: List<NodeMode>,
    viewOnly: Boolean,
    showing: NodeMode,
    onTab: (NodeMode) -> Unit,
) {
    available.forEach { mode ->
        val title = when (mode) {
            NodeMode.PICK -> "Find"
            NodeMode.EDIT -> if (viewOnly) "View linked" else "Edit linked"
            NodeMode.CREATE -> "Create new"
        }
        // The keyboard shortcut and the click both call onTab with the same mode, so either one
        // selects this tab the same way.
        Tab(
            modifier = Modifier
                .semantics {
                    contentDescription = title
                    role = Role.Tab
                }
                .shortcut({ onTab(mode) }),
            selected = mode == showing,
            onClick = { onTab(mode) },
            text = { Text(title) },
        )
    }
}

// Picks the row at the given index, if there is one; the label argument is ignored.
private fun rowPickHandler(
    onPick: (JsonObject) -> Unit,
    rowsDelegate: State<ListUiState>,
): (String, Int) -> Unit = { _, index ->
    rowsDelegate.value.rows.getOrNull(index)?.let(onPick)
}

// Content of the relationship dialog: the optional tab row, the pick, edit or create panel
// for the chosen mode, and the footer with the close button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RelationshipDialogContent(
    node: NodeSpec,
    linkedLabel: String,
    available: List<NodeMode>,
    showing: NodeMode,
    registry: EntityRegistry,
    onPick: (JsonObject) -> Unit,
    viewOnly: Boolean,
    fields: @Composable () -> Unit,
    expanded: Boolean,
    onTab: (NodeMode) -> Unit,
    onClose: () -> Unit,
) {
    Column {
        Column(Modifier.padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 12.dp)) {
            Text(node.label, style = MaterialTheme.typography.titleLarge)
            // The linked line is shown only when there is a label, so no "Linked: " appears with
            // nothing after it.
            if (linkedLabel.isNotEmpty()) {
                Text(
                    "Linked: $linkedLabel",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        HorizontalDivider()
        // The body is capped at 640dp and scrolls past that, so long field lists never push the
        // footer out of the dialog.
        Column(
            Modifier
                .heightIn(max = 640.dp)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // With only one mode there is nothing to switch between, so the tab row is left out.
            if (available.size > 1) {
                // indexOf gives -1 when showing is not among the available modes, so
                // coerceAtLeast(0) falls back to the first tab rather than passing a negative
                // index to the tab row.
                SecondaryTabRow(selectedTabIndex = available.indexOf(showing).coerceAtLeast(0)) {
                    available.forEach { mode ->
                        Tab(
                            selected = mode == showing,
                            onClick = { onTab(mode) },
                            text = {
                                Text(
                                    when (mode) {
                                        NodeMode.PICK -> "Find"
                                        // The edit tab is still shown to a viewer, but labelled as
                                        // a view so it matches the disabled fields.
                                        NodeMode.EDIT -> if (viewOnly) "View" else "Edit"
                                        NodeMode.CREATE -> "New"
                                    },
                                )
                            },
                        )
                    }
                }
            }
            when (showing) {
                NodeMode.PICK -> {
                    val target = registry.find(node.entity)
                    val find = node.find
                    // The picker needs both a registered screen for the entity and a find spec;
                    // missing either shows a notice instead of an empty list.
                    if (target == null || find == null) {
                        Notice("No screen for ${node.entityLabel} on this client.")
                    } else {
                        // The find spec's columns and document drive this picker. Clicking a row
                        // hands its id upward to the caller, which sets the link.
                        val list = rememberListController(target, find.columns, find.document, null)
                        val rows = list.uiState.collectAsStateWithLifecycle()
                        CrudList(
                            list,
                            rowPickHandler(onPick, rows),
                            pickerMode = true,
                        )
                    }
                }
                NodeMode.EDIT -> {
                    // Editing the target edits the one shared record, so every other place it is
                    // used changes too; the notice comes before the fields. A viewer gets a notice
                    // that says why the fields are disabled instead.
                    if (viewOnly) {
                        // An empty linked label falls back to a generic phrase, e.g. "" with
                        // entityLabel "Person" gives "this Person".
                        val what = linkedLabel.ifEmpty { "this ${node.entityLabel}" }
                        Alert(
                            "You can look at $what here but not change it: that needs " +
                                "permission to edit ${node.entityLabel.lowercase()} records.",
                            AlertKind.INFO,
                        )
                    } else {
                        val what = linkedLabel.ifEmpty { "this ${node.entityLabel}" }
                        Alert(
                            "Editing $what changes it everywhere it is used, not just here. " +
                                "To point this record at someone else, use Find.",
                            AlertKind.WARNING,
                        )
                    }
                    // The required legend comes before the fields it explains.
                    if (hasRequired(node)) RequiredLegend()
                    fields()
                }
                NodeMode.CREATE -> {
                    // The new record is not made now but linked when the form behind is saved.
                    // When that form is expanded the fields are filled in there, so neither the
                    // legend nor the fields are shown in this dialog.
                    Alert(
                        "A new ${node.entityLabel} is created when this form is saved, and linked here." +
                            if (expanded) {
                                " Fill it in on the form behind this dialog."
                            } else {
                                ""
                            },
                        AlertKind.INFO,
                    )
                    if (!expanded) {
                        if (hasRequired(node)) RequiredLegend()
                        fields()
                    }
                }
            }
        }
        // The footer sits outside the scrolling column, so Close stays visible however far the
        // body is scrolled.
        HorizontalDivider()
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            Button(
                onClick = onClose,
                // The keyboard shortcut closes the dialog as well.
                modifier = Modifier.shortcut(onClose),
            ) {
                Text("Close")
            }
        }
    }
}

// ── LinkChip ──────────────────────────────────────────────────────────────────

@Composable
internal fun LinkChip(label: String, onRemove: (() -> Unit)?) {
    Surface(shape = RoundedCornerShape(16.dp)) {
        // With a remove button, end padding drops to 2dp and the button's own padding and 20dp
        // size give the right-hand spacing. Without one, both sides get 8dp.
        Row(
            modifier = Modifier.padding(start = 8.dp, end = if (onRemove == null) 8.dp else 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(label, maxLines = 1, style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp))
            if (onRemove != null) {
                // Putting the label in the description lets screen readers tell apart the remove
                // buttons of several chips.
                IconButton(
                    onClick  = onRemove,
                    modifier = Modifier.padding(start = 2.dp).size(20.dp)
                        .semantics { contentDescription = "Remove $label" }
                ) { Icon(Icons.Outlined.Close, null, modifier = Modifier.size(14.dp)) }
            }
        }
    }
}
