/*
 * Shows a single entity row, loaded and edited through an `EntityRowViewModel` whose `uiState`
 * drives every branch here. The header offers actions only while a saved row is shown outside the
 * form. The body picks the form, a spinner, or tabs of details and related collections.
 * `RowStepper` walks the list trail and hands each reached row id to the caller. Dialogs for
 * delete and history sit outside the scrolling column and open from state flags.
 */
package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.common.LocalNotices
import com.dratetor.gen2.ui.common.MoreItem
import com.dratetor.gen2.ui.common.MoreMenu
import com.dratetor.gen2.ui.data.ExportScreen
import com.dratetor.gen2.ui.data.HistoryDialog
import com.dratetor.gen2.ui.data.HistoryRow
import com.dratetor.gen2.ui.data.LocalDataAccess
import com.dratetor.gen2.ui.data.RecordFile
import com.dratetor.gen2.ui.data.TransferApi
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.messages.ShownError
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * One row of [spec]: its details and a tab per collection, or its form while editing; a new
 * row ([RowKey.pid] null) opens straight into the form. Edit, delete, history, the record's
 * download and the steps to the previous and next row of the list it was opened from sit in the
 * header. [onBack] leaves the screen; [onOpenRow] opens another row of the same entity.
 */
@Composable
fun CrudRowScreen(spec: EntitySpec, rowKey: RowKey, onBack: () -> Unit, onOpenRow: (String) -> Unit) {
    // The key includes the pid, or "new", so each row gets its own view model; opening another row
    // through `onOpenRow` never reuses the previous row's state.
    val vm: EntityRowViewModel = koinViewModel(key = "row:${spec.name}:${rowKey.pid ?: "new"}") { parametersOf(spec, rowKey) }
    val state by vm.uiState.collectAsStateWithLifecycle()
    val registry = koinInject<EntityRegistry>()
    val api = koinInject<TransferApi>()
    val trails = koinInject<RowTrails>()
    val notices = LocalNotices.current
    val access = LocalDataAccess.current
    val scope = rememberCoroutineScope()
    var history by remember { mutableStateOf(false) }
    // The trail the list left for this row, if it was opened from one.
    val trail = remember(rowKey.pid) { trails.of(spec.name, rowKey.pid) }

    // The effect reruns whenever `closed` changes and leaves through `onBack` once it turns true.
    LaunchedEffect(state.closed) { if (state.closed) onBack() }
    // `noticeShown` runs even when no notice host is present, so a notice is acknowledged once and
    // never shown twice.
    LaunchedEffect(state.notice) {
        state.notice?.let { notices?.show(it); vm.noticeShown() }
    }

    val row = state.row
    val pid = row?.pid()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("‹ Back") }
            Text(
                if (row == null) "New ${spec.label}" else "${spec.label} — ${rowTitle(spec, row, registry.names)}",
                style = MaterialTheme.typography.headlineSmall,
            )
            // A new or unsaved row has no pid, so it gets no stepper, edit, delete, history or
            // download actions; the same holds while the form is open.
            if (!state.editing && pid != null) {
                RowStepper(spec, trail, onOpenRow, spec.name)
                // Edit needs both a writable spec and an upsert document.
                if (!spec.readOnly && spec.documents.upsert != null) {
                    Button(onClick = vm::edit, modifier = Modifier.shortcut(vm::edit)) { Text("Edit") }
                }
                if (spec.documents.delete != null) {
                    OutlinedButton(onClick = vm::askDelete, enabled = !state.deleting) { Text("Delete") }
                }
                // A null data access compares unequal to true, so History stays hidden.
                if (access?.offersHistory(spec.name) == true) {
                    OutlinedButton(onClick = { history = true }) { Text("History") }
                }
                val screen = ExportScreen.table(spec.name, spec.label)
                MoreMenu(
                    listOf(
                        MoreItem(
                            "Download",
                            children = RecordFile.entries.map { file ->
                                MoreItem(file.label, action = { scope.launch { exportRecord(api, screen, pid, file, notices) } })
                            },
                        ),
                    ),
                )
            }
        }

        state.error?.let {
            ShownError(it)
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        val form = state.form
        // The branch order matters: an open form wins over loading, and loading hides any row
        // already held until it finishes.
        when {
            form != null -> CrudForm(form, onCancel = vm::closeForm)
            state.loading -> CircularProgressIndicator()
            row != null -> {
                val collections = spec.collections
                // Index 0 is Details and 1 through size are collections; a stale tab index is
                // clamped, e.g. with two collections a tab of 5 shows collection index 1.
                val shown = state.tab.coerceIn(0, collections.size)
                RowTabs(listOf("Details") + collections.map { it.label }, shown, vm::onTab)
                if (shown == 0) {
                    RowDetails(spec, row, registry.names)
                } else {
                    val relationship = collections[shown - 1]
                    // Keying on the relationship name discards the editor's remembered state when
                    // the user switches between collection tabs.
                    key(relationship.name) {
                        if (relationship.kind == RelationKind.MANY_TO_MANY) ManyToManyEditor(spec, row, relationship)
                        else RelatedList(spec, row, relationship)
                    }
                }
            }
        }
    }

    ConfirmDialog(
        open = state.showDelete,
        title = "Delete this ${spec.label}?",
        body = "The ${spec.label} is deleted for good.",
        confirmLabel = "Delete",
        cancelLabel = "Keep",
        destructive = true,
        busy = state.deleting,
        onConfirm = vm::delete,
        onDismiss = vm::dismissDelete,
    )
    // The history covers this row's entity plus every entity it owns.
    if (history && pid != null) {
        HistoryDialog(
            label = spec.label,
            rows = listOf(HistoryRow(spec.name, pid)),
            entities = listOf(spec.name) + spec.owned,
            onDismiss = { history = false },
        )
    }
}

/** The tabs of a row: [tabs] in order, [selected] marked; a click hands its index to [onSelect]. */
@Composable
fun RowTabs(tabs: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // `edgePadding` of 0 lines the first tab up with the screen's other content.
    PrimaryScrollableTabRow(selectedTabIndex = selected, edgePadding = 0.dp) {
        tabs.forEachIndexed { index, title ->
            Tab(
                selected = index == selected,
                onClick = { onSelect(index) },
                text = { Text(title) },
                modifier = Modifier.shortcut({ onSelect(index) }),
            )
        }
    }
}

/** The readable fields of [row], label over value, two to a line on a wide window. */
@Composable
fun RowDetails(spec: EntitySpec, row: JsonObject, names: EntityNames) {
    // The id and lock fields are left out even when readable.
    val fields = spec.fields.filter { it.readable && it.name != ID_FIELD && it.name != LOCK_FIELD }
    // Each field is paired with whether its control is a text area, and `Grid` receives that flag
    // together with the field.
    Grid(mediumWidth, 2, fields.map { it to (it.control == Control.TEXTAREA) }) { field ->
        Column {
            Text(field.label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // An empty detail text shows as a dash, so the label never sits over a blank line.
            Text(detailText(spec, row, field, names).ifEmpty { "—" }, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * Previous and next through the list [trail] came from, with the position in it. A step records
 * its position under [trailKey] and opens the row through [onStep]; nothing shows without a trail.
 */
@Composable
fun RowStepper(spec: EntitySpec, trail: TrailPosition?, onStep: (String) -> Unit, trailKey: String) {
    // With no trail nothing is composed and no state below is created.
    trail ?: return
    val trails = koinInject<RowTrails>()
    val scope = rememberCoroutineScope()
    // Both flags are remembered per trail, so a new trail starts with no error and buttons
    // enabled.
    val failed = remember(trail) { mutableStateOf(false) }
    val stepping = remember(trail) { mutableStateOf(false) }
    // The step clears any earlier failure and marks stepping before launching `stepRow`, which
    // receives both flags. The trailing `Unit` makes the lambda return `Unit` instead of the
    // launched job.
    val step = { to: Int ->
        stepping.value = true
        failed.value = false
        scope.launch { stepRow(trail.trail, to, trails, trailKey, onStep, failed, stepping) }
        Unit
    }
    // `position` is zero-based; for example, position 0 in a trail of 3 reads "1 of 3" with
    // Previous disabled.
    val at = trail.position
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Both buttons are disabled while a step is in flight, so a second click cannot start
        // another step.
        PageButton("Previous ${spec.label}", "‹", at > 0 && !stepping.value) { step(at - 1) }
        Text("${at + 1} of ${trail.trail.total}", style = MaterialTheme.typography.bodyMedium)
        // Next is enabled only below the last index, so a trail of one row disables both
        // directions.
        PageButton("Next ${spec.label}", "›", at < trail.trail.total - 1 && !stepping.value) { step(at + 1) }
        if (failed.value) Text("That row could not be reached.", color = MaterialTheme.colorScheme.error)
    }
}
