/*
 * Shows one scout: an editor that builds a draft question, the sentence it reads as, a Run button,
 * paged results, and dialogs to save, rename, start over or delete it. Data flows one way: the
 * view model's state flow is collected here, each editor change builds a new Draft with copy and
 * hands it to viewModel.edit, and the next composition reads it back. Two local states,
 * askingDelegate and namingDelegate, record which confirmation or naming prompt is open. The
 * suspend helpers run in the screen's coroutine scope and report failures through notices. Pure
 * helpers such as dropInclude, sortKeys and chosen derive new drafts or conditions so that related
 * fields stay consistent with each other.
 */
package com.dratetor.gen2.ui.scout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.AppDialogFrame
import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.DateKind
import com.dratetor.gen2.ui.common.LocalNotices
import com.dratetor.gen2.ui.common.MoreItem
import com.dratetor.gen2.ui.common.MoreMenu
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipPicker
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import com.dratetor.gen2.ui.data.csvBytes
import com.dratetor.gen2.ui.data.exportFilename
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.platform.saveFile
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** How the naming dialog is being used. */
private enum class Naming { SAVE, SAVE_AS, RENAME }

/**
 * The thing a criterion sets out to filter: one of the starting table's own
 * columns, or a related field reached by a link. [column] and [link] may be null.
 */
private data class Subject(
    val path: String,
    val label: String,
    val kind: ScoutKind,
    val column: ColumnChoice? = null,
    val link: LinkChoice? = null,
)

/**
 * One scout: the question being built (start table, links, columns, conditions, totals, order),
 * the sentence it reads as, its results, and keeping it under a name. [pid] is the saved scout
 * to open, or null for a new one.
 */
@Composable
fun ScoutScreen(spec: ScoutSpec, pid: String?, host: ScoutHost) {
    /**
     * The catalogue is rebuilt only when the spec or the host's checkpoints change; it is then
     * handed to the view model as a creation parameter.
     */
    val catalogue = remember(spec, host.checkpoints) { ScoutCatalogue(spec, host.checkpoints) }
    // One view model per viewer and scout, so another scout never shows this one's draft.
    val viewModel: ScoutViewModel = koinViewModel(key = "scout:${host.viewer}:${pid ?: "new"}") {
        // With a key that already has a view model, the existing instance is returned and these
        // parameters are not applied again.
        parametersOf(catalogue, pid, host.viewer, host.zone)
    }
    /**
     * The State object is kept as well as its value, so suspend helpers that read
     * stateDelegate.value after a launch see the current state rather than this composition's
     * snapshot.
     */
    val stateDelegate = viewModel.state.collectAsStateWithLifecycle()
    val state = stateDelegate.value
    val draft = state.draft
    /**
     * The pid of the stored scout; the code treats null as a scout that has never been kept.
     */
    val saved = viewModel.saved
    val notices = LocalNotices.current
    val scope = rememberCoroutineScope()
    /**
     * Which confirmation dialog is open; null means none.
     */
    val askingDelegate = remember { mutableStateOf<Asking?>(null) }
    /**
     * The naming prompt's mode and the text typed so far; null means the prompt is closed. The
     * text lives here, so a failed save leaves it in the field.
     */
    val namingDelegate = remember { mutableStateOf<Pair<Naming, String>?>(null) }
    /**
     * Each editor section calls this with a whole new Draft rather than mutating the current one.
     */
    val edit: (Draft) -> Unit = viewModel::edit

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(state.name ?: spec.label, style = MaterialTheme.typography.headlineSmall)
            // A new scout is unsaved by definition, so the label appears only once a saved pid
            // exists.
            if (state.edited && saved != null) {
                Text("Unsaved changes", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.weight(1f))
            // A small spinner appears while a keep or delete is in flight.
            if (state.busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            val toggle = { viewModel.toggleCollapsed() }
            // The shortcut is built from the same lambda as the button, so both toggle the
            // question in the same way.
            TextButton(toggle, Modifier.shortcut(toggle)) { Text(if (state.collapsed) "Show the question" else "Hide the question") }
            // The trailing Unit gives the lambda the () -> Unit type the button and shortcut take,
            // since the launch branch would otherwise yield a Job.
            val save = {
                val name = state.name
                // A scout with a name saves in place; a new one asks for its name first.
                if (saved != null && name != null) {
                    // The draft captured by this composition is what gets saved.
                    scope.launch { saveScout(saved, name, draft, viewModel, notices, host) }
                } else {
                    // A first save opens the prompt with an empty name.
                    namingDelegate.value = Naming.SAVE to ""
                }
                Unit
            }
            // Saving needs a start table and no load or keep in progress.
            val canSave = !state.busy && !state.loading && draft.table.isNotEmpty()
            // The shortcut is given the same enabled flag as the button.
            Button(save, Modifier.shortcut(save, enabled = canSave), enabled = canSave) { Text("Save") }
            MoreMenu(
                buildList {
                    // Save as starts from the current name, or from empty when there is none.
                    add(MoreItem("Save as…", { namingDelegate.value = Naming.SAVE_AS to state.name.orEmpty() }, disabled = !canSave))
                    // Rename and Delete are offered only for a scout that has a saved pid.
                    if (saved != null) add(MoreItem("Rename…", { namingDelegate.value = Naming.RENAME to state.name.orEmpty() }, disabled = state.busy))
                    // With no start table there is nothing to clear.
                    add(MoreItem("Start again", { askingDelegate.value = Asking.Clear }, disabled = draft.table.isEmpty()))
                    if (saved != null) add(MoreItem("Delete", { askingDelegate.value = Asking.Delete }, disabled = state.busy))
                },
                state.loading,
            )
        }
        // Copied to a local so the null check below can smart-cast it.
        val loadError = state.loadError
        // Loading takes priority over an error, and either one hides the editor and results
        // entirely.
        when {
            state.loading -> CircularProgressIndicator(Modifier.size(28.dp))
            loadError != null -> Alert(loadError, AlertKind.ERROR)
            else -> {
                if (!state.collapsed) {
                    // Question calls this only when the picked table differs from the current one.
                    Question(catalogue, host, draft, edit) { entity ->
                        // Starting over on another table drops the work done, so it asks first.
                        if (viewModel.worked()) askingDelegate.value = Asking.Table(entity) else viewModel.startOn(entity)
                    }
                    HorizontalDivider()
                }
                // The sentence stays visible even while the question is collapsed.
                Text(describe(catalogue, draft), style = MaterialTheme.typography.bodyLarge)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    val run = { viewModel.runDraft() }
                    // The problem text, when present, both disables Run and is shown beside it as
                    // the reason.
                    val canRun = state.problem == null && !state.running
                    Button(run, Modifier.shortcut(run, enabled = canRun), enabled = canRun) { Text("Run") }
                    state.problem?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                }
                // ran records what the current results were computed from, which may differ from
                // the draft after later edits.
                val ran = state.ran
                val results = state.results
                // Before anything has run, the results area uses the draft's table.
                val table = ran?.table ?: draft.table
                // Grouped rows stand for many records, so only a listing's rows open.
                val onOpen: ((String) -> Unit)? =
                    if (ran != null && !ran.grouped && host.canOpenRow(ran.table)) { rowPid -> host.openRow(ran.table, rowPid) } else null
                // Export is offered only when a run produced results. For example, with 12,000
                // total rows and a cap below that, the item's summary says only the first capped
                // rows are written.
                val exports = if (ran != null && results != null) {
                    listOf(
                        MoreItem(
                            "Export CSV",
                            { scope.launch { exportItems(viewModel, results, notices, stateDelegate, catalogue, ran) } },
                            summary = if (results.totalRows > SCOUT_EXPORT_ROW_CAP) "The first $SCOUT_EXPORT_ROW_CAP rows" else null,
                        ),
                    )
                } else {
                    emptyList()
                }
                // No start table means there are no results to show.
                if (table.isNotEmpty()) {
                    // Paging and page size go straight to the view model, which reruns or reslices
                    // the results itself.
                    ScoutResultsView(catalogue, table, state, viewModel::page, viewModel::pageSize, onOpen, exports)
                }
            }
        }
    }

    /**
     * Only one confirmation is open at a time, because askingDelegate holds a single value.
     */
    when (val asking = askingDelegate.value) {
        is Asking.Table -> ConfirmDialog(
            open = true,
            title = "Start on ${catalogue.node(asking.entity)?.plural ?: asking.entity}?",
            body = "The links, conditions and totals of this scout are dropped.",
            confirmLabel = "Start over",
            cancelLabel = "Keep",
            onConfirm = { viewModel.startOn(asking.entity); askingDelegate.value = null },
            onDismiss = { askingDelegate.value = null },
        )
        // Start again clears the working draft only; the stored scout is not touched.
        Asking.Clear -> ConfirmDialog(
            open = true,
            title = "Start again?",
            body = "The question and its results are cleared. A saved scout stays as it was saved.",
            confirmLabel = "Start again",
            cancelLabel = "Keep",
            onConfirm = { viewModel.startAgain(); askingDelegate.value = null },
            onDismiss = { askingDelegate.value = null },
        )
        // The dialog is passed state.busy so it can reflect the delete in flight. deleteScout
        // closes the dialog itself whether or not the delete succeeds.
        Asking.Delete -> ConfirmDialog(
            open = true,
            title = "Delete ${state.name ?: "this scout"}?",
            body = "The saved scout is deleted for good.",
            confirmLabel = "Delete",
            cancelLabel = "Keep",
            destructive = true,
            busy = state.busy,
            onConfirm = { scope.launch { deleteScout(viewModel, host, notices, askingDelegate) } },
            onDismiss = { askingDelegate.value = null },
        )
        // No confirmation is open.
        null -> Unit
    }

    /**
     * typed is the text as of this composition; the mode is carried along on every keystroke.
     */
    namingDelegate.value?.let { (mode, typed) ->
        val close = { namingDelegate.value = null }
        // Reads the state at call time rather than typed, so it gets the latest text. For example,
        // "  Weekly  " is kept as "Weekly", while a name of only spaces does nothing.
        val submit = {
            val name = namingDelegate.value?.second?.trim().orEmpty()
            if (name.isNotEmpty() && !state.busy) {
                // saveNaming closes the prompt only when the keep succeeds.
                scope.launch { saveNaming(mode, saved, name, draft, stateDelegate, viewModel, notices, host, namingDelegate) }
            }
            Unit
        }
        // Dismissing the dialog behaves like Cancel.
        AppDialog(onDismissRequest = close) {
            AppDialogFrame(
                title = when (mode) {
                    Naming.SAVE -> "Save the scout"
                    Naming.SAVE_AS -> "Save as a new scout"
                    Naming.RENAME -> "Rename the scout"
                },
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The field is disabled while busy, so the name cannot change during a keep.
                    OutlinedTextField(
                        value = typed,
                        onValueChange = { namingDelegate.value = mode to it },
                        modifier = Modifier.fillMaxWidth()
                            .onPreviewKeyEvent(EnterKeyHandler(submit))
                            .semantics { contentDescription = "Name" }
                            .shortcut(role = ShortcutRole.FIELD, textEntry = true),
                        label = { Text("Name") },
                        singleLine = true,
                        enabled = !state.busy,
                    )
                    // Cancel and the confirm button sit at the row's end.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                        TextButton(close, Modifier.shortcut(close, action = ShortcutAction.CANCEL)) { Text("Cancel") }
                        // isNotBlank matches submit's trim-then-check, so a name of spaces never
                        // enables the button.
                        val ready = typed.isNotBlank() && !state.busy
                        // The Save shortcut gets the same readiness flag as the button.
                        Button(submit, Modifier.shortcut(submit, enabled = ready, action = ShortcutAction.SAVE), enabled = ready) {
                            // Rename has its own label; both save modes read Save.
                            Text(if (mode == Naming.RENAME) "Rename" else "Save")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Keeps a definition under [pid] (null: as a new scout) and, when that made another scout than
 * the one open ([saved]), opens it. Failures show as a notice; the answer tells whether it kept.
 */
private suspend fun keep(
    viewModel: ScoutViewModel,
    notices: Notices?,
    saved: String?,
    host: ScoutHost,
    pid: String?,
    name: String,
    definition: String,
): Boolean =
    try {
        // A save in place returns the same pid, so host.onKept fires only for a first save or a
        // save as.
        val kept = viewModel.keep(pid, name, definition)
        if (kept.pid != saved) host.onKept(kept.pid)
        true
    } catch (e: Exception) {
        // messageOf turns the exception into the notice text, and the false return tells the
        // caller to keep its prompt open.
        notices?.show(viewModel.messageOf(e))
        false
    }

/**
 * Runs the action of the open naming prompt and closes the prompt
 * when that action succeeds.
 */
private suspend fun saveNaming(
    mode: Naming,
    saved: String?,
    name: String,
    draft: Draft,
    stateDelegate: State<ScoutUiState>,
    viewModel: ScoutViewModel,
    notices: Notices?,
    host: ScoutHost,
    namingDelegate: MutableState<Pair<Naming, String>?>
) {
    // ok is the Boolean from keep, so each branch's failure has already shown as a notice.
    val ok = when (mode) {
        // For a new scout, saved is null, so this branch creates a scout. For a saved one with no
        // name, it names it in place.
        Naming.SAVE ->
            keep(viewModel, notices, saved, host, saved, name, toDefinition(draft))
        // A null pid always creates a new scout; the one that was open is left as it was stored.
        Naming.SAVE_AS ->
            keep(viewModel, notices, saved, host, null, name, toDefinition(draft))
        // A rename keeps the baseline definition, not the draft, so unsaved edits are not stored
        // with the new name.
        Naming.RENAME ->
            keep(
                viewModel, notices, saved, host,
                saved, name, stateDelegate.value.baseline
            )
    }
    // If the action fails, the prompt stays open with the typed name.
    if (ok) namingDelegate.value = null
}

/**
 * The header's Save calls this only when both a saved pid and a name exist. The result of keep is
 * ignored, since a failure has already shown as a notice.
 */
private suspend fun saveScout(
    saved: String?,
    name: String,
    draft: Draft,
    viewModel: ScoutViewModel,
    notices: Notices?,
    host: ScoutHost
) {
    // Keeps the draft under the saved target, like SAVE in the naming prompt.
    keep(viewModel, notices, saved, host, saved, name, toDefinition(draft))
}

/**
 * Deletes the scout that is open, then closes its confirmation.
 */
private suspend fun deleteScout(
    viewModel: ScoutViewModel,
    host: ScoutHost,
    notices: Notices?,
    askingDelegate: MutableState<Asking?>
) {
    // On success the prompt is closed before the host is told. If delete throws, host.onDeleted is
    // never reached.
    try {
        // No pid is passed, so the view model deletes whichever scout it was created for.
        viewModel.delete()
        askingDelegate.value = null
        host.onDeleted()
    } catch (e: Exception) {
        // The prompt closes on failure too, and the error then shows as a notice.
        askingDelegate.value = null
        // The error text comes from the view model, as it does for keep.
        notices?.show(viewModel.messageOf(e))
    }
}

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
    // Any failure while fetching, formatting or saving is caught here, and no file is written
    // after it.
    try {
        // The rows come from the view model rather than the page on screen, so the export can run
        // past the current page up to the cap.
        val rows = viewModel.exportRows()
        // Headers and cell formats follow the columns of the results, which match ran rather than
        // the current draft.
        val columns = results.columns
        // A scout with no name is exported as "Scout".
        val name = exportFilename(stateDelegate.value.name ?: "Scout", "csv")
        // Labels are resolved against ran.table, so they fit the run even after the draft has
        // moved to another table.
        val headers = columns.map { resultLabel(catalogue, ran.table, it.key) }
        // Each row is fitted to the column count: under 3 columns, a row with 2 cells gets null
        // for the third, and cells past the last column are dropped.
        val cells = rows.map { row ->
            columns.indices.map { i ->
                formatCell(row.cells.getOrNull(i), columns[i], catalogue, ran.table)
            }
        }
        // The file is written as one byte array with a CSV content type.
        saveFile(name, "text/csv", csvBytes(headers, cells))
    } catch (e: Exception) {
        notices?.show(viewModel.messageOf(e))
    }
}

// ─── The question ───────────────────────────────────────────────────────────

/** The editor of the draft, section by section; every change goes to [edit]. */
@Composable
private fun Question(
    catalogue: ScoutCatalogue,
    host: ScoutHost,
    draft: Draft,
    edit: (Draft) -> Unit,
    onStart: (String) -> Unit,
) {
    // The list of start tables changes only with the catalogue, the host's composites or expert
    // mode.
    val starts = remember(catalogue, host.composites, host.expertMode) { catalogue.startTables(host.composites, host.expertMode) }
    Section("Start from") {
        // Only the first entry flagged as more carries the "More tables" text, so that text
        // appears once in the list.
        val firstMore = starts.firstOrNull { it.more }
        // Picking the table already chosen does nothing, so the confirmation about dropping work
        // never shows for it.
        SelectField(
            "Table",
            draft.table,
            starts.map { SelectOption(it.entity, it.label, if (it == firstMore) "More tables" else null) },
            { if (it != draft.table) onStart(it) },
            Modifier.width(280.dp),
            placeholder = "Choose a table",
        )
        // An empty list is explained rather than left as a blank picker.
        if (starts.isEmpty()) Text("No table is yours to scout.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Every later section depends on a start table, so nothing else is drawn without one.
    if (draft.table.isEmpty()) return

    // The link choices depend on the whole draft, since links already included open further ones.
    val choices = catalogue.includeChoices(draft)
    Section("Follow links") {
        // Removing a link goes through dropInclude, so fields brought in by the link are dropped
        // with it.
        Chips(draft.include.map { path -> catalogue.linkLabel(draft.table, path) to { edit(dropInclude(draft, path)) } })
        // Blocked choices are left out of the picker rather than shown disabled.
        AddPicker("Add a link", choices.filter { it.blocked == null }.map { SelectOption(it.path, it.label) }) {
            edit(draft.copy(include = draft.include + it))
        }
        // Only the first blocked choice's reason is shown, as a single note.
        choices.firstOrNull { it.blocked != null }?.let { Note(it.blocked!!) }
    }

    // All columns reachable from the draft: those of the start table and those brought in by its
    // links.
    val columns = catalogue.allColumns(draft)
    // While summarising, the listing's columns are hidden but kept in the draft, so turning
    // summarise off brings them back.
    if (!draft.summarise) {
        Section("Columns") {
            Chips(draft.columns.map { path -> catalogue.pathLabel(draft.table, path) to { edit(draft.copy(columns = draft.columns - path)) } })
            // Columns already chosen are left out, so a column cannot be listed twice.
            AddPicker("Add a column", columns.filter { it.path !in draft.columns }.map { SelectOption(it.path, it.label) }) {
                edit(draft.copy(columns = draft.columns + it))
            }
        }
    }

    Section("Conditions") {
        // Conditions can target columns or links. A link to many records gets the LIST kind and a
        // link to one record gets ROW, and this choice decides which comparisons are offered.
        val subjects = columns.map { Subject(it.path, it.label, it.kind, column = it) } +
            catalogue.linkChoices(draft).map { Subject(it.path, it.label, if (it.many) ScoutKind.LIST else ScoutKind.ROW, link = it) }
        // Conditions are edited by position; each change copies the list and replaces the entry at
        // that index.
        draft.where.forEachIndexed { index, condition ->
            ConditionRow(catalogue, draft, condition, subjects,
                { changed -> edit(draft.copy(where = draft.where.toMutableList().also { it[index] = changed })) },
                { edit(draft.copy(where = draft.where.filterIndexed { i, _ -> i != index })) },
            )
        }
        // A new condition targets the first subject, using that subject's first comparison. It
        // passes through chosen, so its values and window fit that comparison.
        subjects.firstOrNull()?.let { first ->
            val add = { edit(draft.copy(where = draft.where + chosen(Condition(first.path, Operator.EQ), operatorChoices(first.kind).first()))) }
            TextButton(add, Modifier.shortcut(add)) { Text("+ Condition") }
        }
    }

    Section("Summarise") {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Turning this off keeps the groups and totals in the draft.
            Switch(draft.summarise, { edit(draft.copy(summarise = it)) })
            Text("Group the rows and total them", style = MaterialTheme.typography.bodyMedium)
        }
        if (draft.summarise) {
            Text("Group by", style = MaterialTheme.typography.labelLarge)
            draft.groupBy.forEachIndexed { index, group ->
                val kind = catalogue.column(draft, group.path)?.kind
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(groupLabel(catalogue, draft.table, group), Modifier.weight(1f, fill = false))
                    // Dates and times group by a calendar bucket, or by their exact value.
                    if (kind == ScoutKind.DATE || kind == ScoutKind.DATETIME) {
                        // The empty option stands for exact value and is stored as a null bucket;
                        // any other option is mapped back with Bucket::valueOf on its name.
                        SelectField(
                            "By", group.bucket?.name.orEmpty(),
                            listOf(SelectOption("", "exact value")) + BUCKETS.map { (b, label) -> SelectOption(b.name, label) },
                            { b -> edit(draft.copy(groupBy = draft.groupBy.toMutableList().also { it[index] = group.copy(bucket = b.ifEmpty { null }?.let(Bucket::valueOf)) })) },
                            compact = true,
                        )
                    }
                    // Groups are removed by position, like conditions.
                    Remove { edit(draft.copy(groupBy = draft.groupBy.filterIndexed { i, _ -> i != index })) }
                }
            }
            // Each path can be grouped once, whatever its bucket.
            AddPicker("Add a group", columns.filter { c -> draft.groupBy.none { it.path == c.path } }.map { SelectOption(it.path, it.label) }) {
                edit(draft.copy(groupBy = draft.groupBy + Group(it)))
            }
            Text("Totals", style = MaterialTheme.typography.labelLarge)
            // With no totals chosen, the note says the rows are counted.
            if (draft.measures.isEmpty()) Note("Without a total chosen, the rows are counted.")
            Chips(draft.measures.map { m -> measureLabel(catalogue, draft.table, m) to { edit(draft.copy(measures = draft.measures - m)) } })
            // Offers COUNT plus the totals each column's kind allows, minus those already chosen.
            // For example, a NUMBER column amount adds SUM, AVG, MIN and MAX of amount, and once
            // COUNT is chosen it drops out.
            val offered = (listOf(Measure(Fn.COUNT)) + columns.flatMap { c -> totalsOf(c.kind).map { Measure(it, c.path) } }) - draft.measures.toSet()
            // The menu works with string keys, so the chosen key is looked up again among the
            // offered measures.
            AddPicker("Add a total", offered.map { SelectOption(measureKey(it), measureLabel(catalogue, draft.table, it)) }) { key ->
                offered.firstOrNull { measureKey(it) == key }?.let { edit(draft.copy(measures = draft.measures + it)) }
            }
        }
    }

    Section("Sort") {
        // Every key is ascending, so a used order is matched to its key with its direction set to
        // ascending.
        val keys = sortKeys(catalogue, draft)
        val used = usableOrder(draft)
        used.forEach { order ->
            val label = keys.firstOrNull { it.order == order.copy(direction = Direction.ASC) }?.label ?: order.path.orEmpty()
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(label, Modifier.weight(1f, fill = false))
                // The flip replaces the matching entry in draft.orderBy itself, keeping its
                // position in the sort.
                val flip = {
                    val turned = order.copy(direction = if (order.direction == Direction.ASC) Direction.DESC else Direction.ASC)
                    edit(draft.copy(orderBy = draft.orderBy.map { if (it == order) turned else it }))
                }
                TextButton(flip, Modifier.shortcut(flip)) { Text(if (order.direction == Direction.DESC) "highest first" else "lowest first") }
                // Removing an order drops it from the draft's own list.
                Remove { edit(draft.copy(orderBy = draft.orderBy - order)) }
            }
        }
        // A key already used in either direction is no longer offered.
        val free = keys.filter { k -> used.none { it.copy(direction = Direction.ASC) == k.order } }
        // New sort keys are added ascending and go after those already in use.
        AddPicker("Sort by", free.map { SelectOption(it.key, it.label) }) { key ->
            free.firstOrNull { it.key == key }?.let { edit(draft.copy(orderBy = draft.orderBy + it.order)) }
        }
    }
}

/** A labelled block of the editor. */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // Sections are stacked with a small gap between the title and its content.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        content()
    }
}

@Composable
private fun Note(text: String) {
    // Used for secondary hints inside sections.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/** Chosen entries, each with its own way out. */
@Composable
private fun Chips(entries: List<Pair<String, () -> Unit>>) {
    // Nothing at all is drawn for an empty list, not even an empty row.
    if (entries.isEmpty()) return
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Clicking anywhere on a chip runs its removal, not only its close icon.
        entries.forEach { (label, remove) ->
            InputChip(
                selected = false,
                onClick = remove,
                label = { Text(label) },
                modifier = Modifier.shortcut(remove),
                trailingIcon = { Icon(Icons.Filled.Close, "Remove $label") },
            )
        }
    }
}

@Composable
private fun Remove(onClick: () -> Unit) {
    // A plain text button whose shortcut runs the same removal.
    TextButton(onClick, Modifier.shortcut(onClick)) { Text("Remove") }
}

/** A menu of what may be added; choosing adds it, and the menu is ready for the next. */
@Composable
private fun AddPicker(label: String, options: List<SelectOption>, onAdd: (String) -> Unit) {
    // With nothing left to add, the picker disappears instead of showing an empty menu.
    if (options.isEmpty()) return
    // The selected value is always empty, so after a choice the field shows its placeholder again.
    SelectField(label, "", options, onAdd, Modifier.width(280.dp), placeholder = "$label…", showLabel = false)
}

/** An include taken out, with everything that stood on the fields it brought. */
internal fun dropInclude(draft: Draft, path: String): Draft {
    // Matches only paths strictly below the include, followed by a dot. Dropping "orders" removes
    // "orders.total" but keeps "ordersArchive.total". Null paths, such as a plain COUNT, never
    // match.
    val under = { p: String? -> p != null && p.startsWith("$path.") }
    return draft.copy(
        include = draft.include.filterNot { it == path || under(it) },
        columns = draft.columns.filterNot(under),
        where = draft.where.filterNot { under(it.path) },
        groupBy = draft.groupBy.filterNot { under(it.path) },
        measures = draft.measures.filterNot { under(it.path) },
        orderBy = draft.orderBy.filterNot { under(it.path) },
    )
}

/** The totals a column of this kind can give. */
private fun totalsOf(kind: ScoutKind): List<Fn> = when (kind) {
    // Numbers can be summed and averaged, while dates, times, text and enums only have extremes.
    ScoutKind.NUMBER -> listOf(Fn.SUM, Fn.AVG, Fn.MIN, Fn.MAX)
    ScoutKind.DATE, ScoutKind.DATETIME, ScoutKind.TEXT, ScoutKind.ENUM -> listOf(Fn.MIN, Fn.MAX)
    else -> emptyList()
}

/** The key a total's result column arrives under, `FN:path`. */
private fun measureKey(m: Measure): String = "${m.fn.name}:${m.path.orEmpty()}"

/**
 * What the results can be sorted by: a listing by any of its columns, a summary by its groups
 * and its totals. Each key's order is ascending.
 */
internal fun sortKeys(catalogue: ScoutCatalogue, draft: Draft): List<SortKey> =
    if (!draft.summarise) {
        // In a listing, each key's string is the column's path.
        catalogue.allColumns(draft).map { SortKey(it.path, it.label, Order(path = it.path, direction = Direction.ASC)) }
    } else {
        // A group's key carries its bucket after an @, so "created@MONTH" and "created" are
        // different keys. Totals are keyed by measureKey and sort with their function set.
        draft.groupBy.map { g ->
            SortKey(g.path + (g.bucket?.let { "@${it.name}" } ?: ""), groupLabel(catalogue, draft.table, g), Order(g.path, g.bucket, direction = Direction.ASC))
        } + effectiveMeasures(draft).map { m ->
            SortKey(measureKey(m), measureLabel(catalogue, draft.table, m), Order(path = m.path, fn = m.fn, direction = Direction.ASC))
        }
    }

/**
 * The condition as it reads under another comparison. The same kind of window keeps its numbers,
 * another starts from a month; a yes/no choice brings its own value, and the values typed so far
 * stay as far as the new comparison takes them.
 */
internal fun chosen(condition: Condition, choice: OperatorChoice): Condition {
    // If the condition already reads as this choice, its window is kept; otherwise a new window
    // starts at one month or at this month. For example, moving from last 3 weeks to next gives
    // next 1 month.
    val within = when {
        choice.within == null -> null
        choiceOf(condition, listOf(choice)) != null -> condition.within
        choice.within == WithinChoice.LAST -> Within(last = 1, unit = DateUnit.MONTH)
        choice.within == WithinChoice.NEXT -> Within(next = 1, unit = DateUnit.MONTH)
        else -> Within(period = Period.THIS_MONTH)
    }
    // A fixed value from the choice replaces whatever was typed. For example, switching from IN
    // ["a","b","c"] to BETWEEN keeps ["a","b"], and switching to EQ keeps ["a"].
    val values = choice.value?.let { listOf(it) } ?: when (choice.op) {
        Operator.EMPTY, Operator.NOT_EMPTY, Operator.WITHIN -> emptyList()
        Operator.IN, Operator.NOT_IN -> condition.values
        Operator.BETWEEN -> condition.values.take(2)
        else -> condition.values.take(1)
    }
    // Labels are cut to the number of values, so labels ["Ann","Bob"] with one remaining value
    // become ["Ann"]. With no values, labels become null.
    return condition.copy(op = choice.op, values = values, within = within, labels = condition.labels?.take(values.size)?.takeIf { values.isNotEmpty() })
}

@Composable
private fun ConditionRow(
    catalogue: ScoutCatalogue,
    draft: Draft,
    condition: Condition,
    subjects: List<Subject>,
    onChange: (Condition) -> Unit,
    onRemove: () -> Unit,
) {
    // The subject can be missing when the path is no longer offered; the kind is then derived from
    // the path itself.
    val subject = subjects.firstOrNull { it.path == condition.path }
    val kind = subject?.kind ?: subjectKind(catalogue, draft, condition.path)
    val choices = operatorChoices(kind)
    // A null choice leaves the Compare field empty.
    val choice = choiceOf(condition, choices)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // Picking another field starts the condition afresh with that field's first comparison, so
        // values typed for the old field are dropped.
        SelectField(
            "Field", condition.path, subjects.map { SelectOption(it.path, it.label) },
            { path ->
                val next = subjects.first { it.path == path }
                onChange(chosen(Condition(path, Operator.EQ), operatorChoices(next.kind).first()))
            },
            Modifier.width(240.dp),
        )
        // A new comparison goes through chosen, so the typed values are carried over as far as
        // they fit.
        SelectField(
            "Compare", choice?.key.orEmpty(), choices.map { SelectOption(it.key, it.label) },
            { key -> onChange(chosen(condition, choices.first { it.key == key })) },
            Modifier.width(180.dp),
        )
        ConditionValue(catalogue, draft, condition, kind, subject, choice, onChange)
        Remove(onRemove)
    }
}

/** The value part of a condition, in the editor its kind and comparison call for. */
@Composable
private fun ConditionValue(
    catalogue: ScoutCatalogue,
    draft: Draft,
    condition: Condition,
    kind: ScoutKind,
    subject: Subject?,
    choice: OperatorChoice?,
    onChange: (Condition) -> Unit,
) {
    val op = condition.op
    // Pads with empty strings so the To value can be set before From. For example, values [] with
    // set(1, "10") become ["", "10"]. Labels are cleared because typed text no longer matches a
    // picked record.
    val set = { index: Int, value: String ->
        val values = condition.values.toMutableList()
        while (values.size <= index) values.add("")
        values[index] = value
        onChange(condition.copy(values = values, labels = null))
    }
    when {
        // No editor is shown when the comparison takes no operand or when the choice supplies the
        // value itself.
        op == Operator.EMPTY || op == Operator.NOT_EMPTY || choice?.value != null -> Unit
        // The window branch comes before the kind checks, so a date condition with WITHIN always
        // uses the window editor.
        op == Operator.WITHIN -> WithinValue(condition, choice?.within, onChange)
        // Enums are checked before IN, so any enum comparison that reaches this branch edits its
        // values as toggle chips of the column's options.
        kind == ScoutKind.ENUM -> {
            val options = subject?.column?.options.orEmpty()
            options.forEach { option ->
                val on = option.value in condition.values
                val flip = { onChange(condition.copy(values = if (on) condition.values - option.value else condition.values + option.value, labels = null)) }
                FilterChip(on, flip, { Text(option.label) }, Modifier.shortcut(flip))
            }
        }
        // Other IN and NOT_IN comparisons take free text values, one chip per value.
        op == Operator.IN || op == Operator.NOT_IN -> TagValues(condition, onChange)
        // A single linked record is chosen with a picker or by typing its id.
        kind == ScoutKind.ROW -> RowValue(catalogue, draft, condition, subject, onChange)
        // A range keeps From at index 0 and To at index 1.
        op == Operator.BETWEEN -> {
            ValueField(kind, "From", condition.values.getOrElse(0) { "" }) { set(0, it) }
            ValueField(kind, "To", condition.values.getOrElse(1) { "" }) { set(1, it) }
        }
        else -> ValueField(kind, "Value", condition.values.getOrElse(0) { "" }) { set(0, it) }
    }
}

@Composable
private fun ValueField(kind: ScoutKind, label: String, value: String, onValue: (String) -> Unit) {
    // Dates and date-times get date fields. Numbers only get a numeric keyboard; their text is not
    // filtered.
    when (kind) {
        ScoutKind.DATE -> DateField(label, value, onValue, DateKind.DATE, Modifier.width(180.dp))
        ScoutKind.DATETIME -> DateField(label, value, onValue, DateKind.DATETIME, Modifier.width(200.dp))
        else -> OutlinedTextField(
            value, onValue,
            Modifier.width(180.dp).semantics { contentDescription = label }.shortcut(role = ShortcutRole.FIELD, textEntry = true),
            label = { Text(label) },
            singleLine = true,
            keyboardOptions = if (kind == ScoutKind.NUMBER) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        )
    }
}

/** A window of time: the last or next so many units, or a named period. */
@Composable
private fun WithinValue(condition: Condition, within: WithinChoice?, onChange: (Condition) -> Unit) {
    // A condition with no window yet is edited from an empty Within.
    val w = condition.within ?: Within()
    // A named period replaces the whole window, dropping any count or unit.
    if (within == WithinChoice.PERIOD) {
        SelectField(
            "Period", w.period?.name.orEmpty(), PERIODS.map { (p, label) -> SelectOption(p.name, label) },
            { onChange(condition.copy(within = Within(period = Period.valueOf(it)))) },
            Modifier.width(180.dp),
        )
        return
    }
    // At most one of last and next is set, so this reads whichever one is present.
    val count = w.last ?: w.next
    OutlinedTextField(
        count?.toString().orEmpty(),
        { text ->
            val n = text.filter(Char::isDigit).take(4).toIntOrNull()
            // Setting one side clears the other, so the window never holds both last and next.
            onChange(condition.copy(within = if (within == WithinChoice.NEXT) w.copy(next = n, last = null) else w.copy(last = n, next = null)))
        },
        Modifier.width(90.dp).semantics { contentDescription = "How many" }.shortcut(role = ShortcutRole.FIELD, textEntry = true),
        label = { Text("How many") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    // Unit names are singular only when the count is exactly 1.
    SelectField(
        "Unit", w.unit?.name.orEmpty(), UNITS.map { SelectOption(it.value.name, if (count == 1) it.one else it.many) },
        { onChange(condition.copy(within = w.copy(unit = DateUnit.valueOf(it)))) },
        Modifier.width(130.dp),
    )
}

/** Values typed one at a time: Enter adds the typed one. */
@Composable
private fun TagValues(condition: Condition, onChange: (Condition) -> Unit) {
    // The text being typed stays local to this editor and reaches the condition only when added.
    var typed by remember { mutableStateOf("") }
    // Trims the text, ignores empty values and values already present, and clears the field in
    // every case.
    val add = {
        val value = typed.trim()
        if (value.isNotEmpty() && value !in condition.values) onChange(condition.copy(values = condition.values + value, labels = null))
        typed = ""
    }
    // Each value becomes a chip that removes that value when clicked.
    condition.values.forEach { value ->
        val remove = { onChange(condition.copy(values = condition.values - value, labels = null)) }
        InputChip(false, remove, { Text(value) }, Modifier.shortcut(remove), trailingIcon = { Icon(Icons.Filled.Close, "Remove $value") })
    }
    OutlinedTextField(
        typed, { typed = it },
        Modifier.width(180.dp).onPreviewKeyEvent(TagFieldEnterKeyHandler(add))
            .semantics { contentDescription = "Add a value" }.shortcut(role = ShortcutRole.FIELD, textEntry = true),
        label = { Text("Add a value") },
        singleLine = true,
    )
}

/** One linked record, picked by its own picker where the link has one; its pid otherwise. */
@Composable
private fun RowValue(catalogue: ScoutCatalogue, draft: Draft, condition: Condition, subject: Subject?, onChange: (Condition) -> Unit) {
    // The last segment is the link's field, and the segments before it name the entity that holds
    // the link. For example, "order.customer" looks up the customer link on the entity reached by
    // order.
    val segments = condition.path.split('.')
    val link = catalogue.link(catalogue.entityAt(draft.table, segments.dropLast(1).joinToString(".")), segments.last())
    val picker = link?.picker
    val label = subject?.label ?: condition.path
    // Without a link or a picker for it, the record id is typed by hand as the only value.
    if (link == null || picker == null) {
        ValueField(ScoutKind.TEXT, "Record id", condition.values.getOrElse(0) { "" }) { onChange(condition.copy(values = listOf(it), labels = null)) }
        return
    }
    // The relationship spec is built once per link rather than on every composition.
    val relationship = remember(link) {
        RelationshipSpec(
            name = link.field,
            label = label,
            kind = RelationKind.FOREIGN_KEY,
            target = link.target,
            targetLabel = catalogue.node(link.target)?.label ?: link.target,
            displayFields = picker.displayFields,
            nullable = true,
            picker = picker,
        )
    }
    // The picked record's text goes beside its pid, so the sentence names it.
    RelationshipPicker(
        relationship,
        condition.values.getOrElse(0) { "" },
        condition.labels?.getOrNull(0),
        { pid, text -> onChange(condition.copy(values = listOf(pid), labels = text?.let { listOf(it) })) },
        Modifier.width(260.dp),
    )
}
