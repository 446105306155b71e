/*
 * Shows a dialog of the audit saves behind the given rows and lets the reader open one save at a
 * time to see its field changes. A LaunchedEffect reads the saves through HistoryReader into local
 * state, where null means still loading and a ServerException message replaces the list. Clicking
 * a SaveRow stores its txn in `open`, and SaveDetails then reads that save's records with
 * produceState. It sorts them with the root entity first and names each field and referenced value
 * through EntityRegistry and LinkLabels.
 */
package com.dratetor.gen2.ui.data

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.AppDialogFrame
import com.dratetor.gen2.ui.common.DateKind
import com.dratetor.gen2.ui.common.dateFieldText
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.EntityRepository
import com.dratetor.gen2.ui.crud.PickerSpec
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.messages.ShownError
import org.koin.compose.koinInject

/**
 * The saves that touched [rows], newest first, as [HistoryReader.saves] reads them; a save opens
 * to its changes on [entities] ([HistoryReader.details]), the first row's entity first, each
 * changed field from its old value to its new one. A change of [refresh] reads the saves again.
 */
@Composable
fun HistoryDialog(label: String, rows: List<HistoryRow>, entities: List<String>, refresh: Int = 0, onDismiss: () -> Unit) {
    val reader = koinInject<HistoryReader>()
    // Null means the read has not finished yet and shows the spinner; an empty list is a finished
    // read with no saves.
    var saves by remember { mutableStateOf<List<AuditSave>?>(null) }
    var truncated by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf<String?>(null) }
    // Holds the txn of the one expanded save, so opening another save closes the previous one;
    // null means none is open.
    var open by remember { mutableStateOf<String?>(null) }
    // A change of rows or refresh cancels the running read and starts another. The old list and
    // error stay on screen until it finishes.
    LaunchedEffect(rows, refresh) {
        try {
            val (read, cut) = reader.saves(rows)
            saves = read
            truncated = cut
            // Only a successful read clears an earlier failure.
            failed = null
        } catch (e: ServerException) {
            // Saves and truncated keep their last values here, and the when below puts the failure
            // first. Other exception types are not caught.
            failed = e.message
        }
    }
    AppDialog(onDismiss) {
        AppDialogFrame(title = "History of $label", modifier = Modifier.widthIn(max = 900.dp)) {
            Column(Modifier.heightIn(max = 640.dp).verticalScroll(rememberScrollState()).padding(16.dp)) {
                // Copied to a local so the null and empty checks below smart-cast; the delegated
                // property itself cannot.
                val shown = saves
                when {
                    failed != null -> {
                        ShownError(failed)
                        // `failed` is a delegated var and is not smart-cast, so orEmpty supplies
                        // the non-null String that Text needs.
                        Text(failed.orEmpty(), color = MaterialTheme.colorScheme.error)
                    }
                    shown == null -> CircularProgressIndicator()
                    shown.isEmpty() -> Text("No saves are recorded.")
                    else -> shown.forEach { save ->
                        SaveRow(save, open == save.txn) { open = if (open == save.txn) null else save.txn }
                        // The first row's entity is the root that RootEntityFirstComparator moves
                        // to the front of the details.
                        if (open == save.txn) SaveDetails(reader, save.txn, entities, rows.first().entity)
                        HorizontalDivider()
                    }
                }
                // The note sits outside the when, so it also shows beside an error while the last
                // read was truncated.
                if (truncated) {
                    Text("Only the latest 100 saves of each record are shown.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The button row sits outside the scrolled column, so Close stays visible however long
            // the list grows.
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss, modifier = Modifier.shortcut(onDismiss, action = ShortcutAction.CANCEL)) { Text("Close") }
            }
        }
    }
}

/** One save: when, by whom and through what; a click opens or closes its changes. */
@Composable
private fun SaveRow(save: AuditSave, opened: Boolean, onToggle: () -> Unit) {
    // For example, actor "u1" with kind "api" reads "u1 (api)"; an empty kind leaves just "u1".
    val by = if (save.actorKind.isEmpty()) save.actor else "${save.actor} (${save.actorKind})"
    // A null via adds nothing; otherwise it appends " via " and the value.
    val via = save.via?.let { " via $it" }.orEmpty()
    Text(
        "${if (opened) "▾" else "▸"} ${dateFieldText(save.tstamp, DateKind.DATETIME)} — $by$via",
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 8.dp),
    )
}

/** The records of one save, each entity's action and its field changes. */
@Composable
private fun SaveDetails(reader: HistoryReader, txn: String, entities: List<String>, root: String) {
    val registry = koinInject<EntityRegistry>()
    val repository = koinInject<EntityRepository>()
    val scope = rememberCoroutineScope()
    // Ids of related rows read as their labels, each looked up once.
    val labels = remember { LinkLabels(scope, repository::lookup) }
    // Keyed on txn and starting at null; runCatching keeps a failed read as a Result instead of
    // throwing out of the producer.
    val records by produceState<Result<List<AuditRecord>>?>(null, txn) {
        value = runCatching { reader.details(txn, entities).sortedWith(RootEntityFirstComparator(root)) }
    }
    // Returns early with a spinner until the records arrive.
    val read = records ?: return CircularProgressIndicator()
    // A failed read shows its message in place of the records and stops.
    read.exceptionOrNull()?.let { Text(it.message.orEmpty(), color = MaterialTheme.colorScheme.error); return }
    Column(Modifier.padding(start = 24.dp, bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        read.getOrThrow().forEach { record ->
            Text("${record.entity} ${record.action.lowercase()}", style = MaterialTheme.typography.titleSmall)
            // An entity the registry does not know gives null, so its fields keep their raw names
            // and its values get no label lookup.
            val spec = registry.find(record.entity)
            record.changes.forEach { change ->
                val picker = spec?.relationships?.firstOrNull { it.name == change.field }?.picker
                /**
                 * A missing side of a change shows a dash; for example, a field set on create
                 * reads "— → value".
                 */
                val old = change.oldValue?.let { valueText(it, picker, labels) } ?: "—"
                val new = change.newValue?.let { valueText(it, picker, labels) } ?: "—"
                val name = spec?.field(change.field)?.label ?: change.field
                Text("$name: $old → $new", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** A changed value as it reads: the label of the row it names when its field is a picked reference. */
@Composable
private fun valueText(raw: String, picker: PickerSpec?, labels: LinkLabels): String {
    // Values with no picker, and empty values, are shown as stored, with no lookup.
    if (picker == null || raw.isEmpty()) return raw
    // It starts from a label LinkLabels already knows, or else the raw id, and switches to the
    // looked-up label when it arrives; it is keyed on picker and raw.
    val named by produceState(labels.known(picker, raw) ?: raw, picker, raw) { value = labels.label(picker, raw) }
    return named
}
