package com.dratetor.gen2.ui.crud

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.messages.ShownError
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.koin.compose.koinInject

/**
 * One collection of a parent row, listed with a notice that says how its rows are added.
 *
 *  - [offerNew] — overrides the host's create right; adding also needs a creatable relationship
 *    with an inverse field.
 *  - [editRows] — on an embedded list, a click opens the row in an edit dialog (unless the target
 *    is read-only).
 *  - [viewRows] — on an embedded list, a click shows the row read-only in a dialog.
 *  - [openRow] — on an embedded list, a click hands the row's pid to the caller.
 */
@Composable
fun RelatedList(
    parent: EntitySpec,
    parentRow: JsonObject,
    relationship: RelationshipSpec,
    embedded: Boolean = false,
    offerNew: Boolean? = null,
    editRows: Boolean = false,
    viewRows: Boolean = false,
    openRow: ((String) -> Unit)? = null,
) {
    val registry = koinInject<EntityRegistry>()
    val repository = koinInject<EntityRepository>()
    val sessions = koinInject<SessionStore>()
    val host: CrudHost? = LocalCrudHost.current
    val target = registry.find(relationship.target)
    // A row without a pid gives an empty string here rather than null.
    val parentPid = pid(parentRow).orEmpty()
    if (target == null) {
        Notice("No screen for ${relationship.targetLabel} on this client.")
        return
    }

    val list = collectionList(parent, parentPid, relationship, target)
    val scope = rememberCoroutineScope()
    // This is keyed by parent and relationship, so switching either one drops a pending create.
    // The edit and view state below are dropped the same way.
    var creating by remember(parentPid, relationship.name) { mutableStateOf(false) }
    // Bumped on every "Add", so each new row gets a fresh form.
    var opened by remember { mutableIntStateOf(0) }
    val inverse = relationship.inverseField
    // Adding needs all three: a creatable relationship, an inverse field for the parent, and the
    // right to create. Without offerNew and without a host, there is no right to create.
    val offered = relationship.creatable &&
        inverse != null &&
        (offerNew ?: (host?.canCreate?.invoke(target) ?: false))
    val linked = relationship.kind == RelationKind.MANY_TO_MANY
    var editing by remember(parentPid, relationship.name) { mutableStateOf<String?>(null) }
    var viewing by remember(parentPid, relationship.name) { mutableStateOf<String?>(null) }

    // On a full screen the new row's form takes the place of the list. It points the child back at
    // the parent; over a many-to-many it links the child to the parent instead.
    if (creating && inverse != null && !embedded) {
        // This is rebuilt only when opened changes. Recomposition while the form is open keeps the
        // user's input.
        val form = remember(opened) {
            val parentLabel = rowTitle(parent, parentRow, registry.names)
            FormController(
                target,
                null,
                repository,
                sessions,
                scope,
                if (linked) emptyMap() else mapOf(inverse to Picked(parentPid, parentLabel)),
                if (linked) mapOf(inverse to listOf(parentPid)) else emptyMap(),
            ) {
                // A save closes the form and reloads the list so the new row appears. A cancel
                // closes it without reloading.
                creating = false
                list.reload()
            }
        }

        CrudForm(form, onCancel = { creating = false }, title = "New ${target.label}")
        return
    }

    val rowsEditable = embedded && editRows && !target.readOnly

    val howRelated = when {
        target.readOnly ->
            "Recorded by the server: ${relationship.label} are never added, changed or deleted by hand."
        offered && linked ->
            "A new ${relationship.targetLabel} created here is linked to this ${parent.label}. An existing one is linked " +
                "from its own screen."
        offered ->
            "A new ${relationship.targetLabel} created here joins this list. An existing one joins it " +
                "by pointing at ${parent.label} on its own form."
        linked ->
            "Read-only — a ${relationship.targetLabel} is linked to this ${parent.label} from its own screen."
        else ->
            "Read-only — a ${relationship.targetLabel} joins this list by pointing at ${parent.label} on its own form."
    }

    // Rows added or edited from an embedded list are saved on their own, not with the parent.
    val savingIsSeparate = if (embedded && (offered || rowsEditable)) {
        " A row is saved when you save it, not when this screen is saved."
    } else {
        ""
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // An embedded list already sits under the label of its form section.
        if (!embedded) Text(relationship.label, style = MaterialTheme.typography.titleMedium)
        // The order decides which click wins. Editing beats openRow, and openRow beats the
        // read-only view. On a full screen the host decides, and without the host's consent rows
        // are not clickable.
        val onClick: ((String, Int) -> Unit)? = when {
            rowsEditable -> { pid, _ -> editing = pid }
            embedded && openRow != null -> { pid, _ -> openRow(pid) }
            embedded && viewRows -> { pid, _ -> viewing = pid }
            !embedded -> {
                val open = host?.canOpen?.invoke(target.name) ?: false
                if (open) ({ pid, _ -> host?.openRow?.invoke(target.name, pid) }) else null
            }
            else -> null
        }
        // The counter is bumped before creating turns on, so the form below is remembered under a
        // new key and each Add starts from an empty form.
        val addRow: (() -> Unit)? = if (offered) ({ opened++; creating = true }) else null
        CrudList(list, onClick, newLabel = "Add ${target.label}", onNew = addRow, fillHeight = false)
        Notice(
            howRelated +
                (if (rowsEditable) " Click a row to change it." else "") +
                (if (embedded && !rowsEditable && (openRow != null || viewRows)) " Click a row to look at it." else "") +
                savingIsSeparate,
        )
    }

    // Inside an embedded list the new row's form opens in a dialog over the parent form.
    if (embedded && creating && inverse != null) {
        val form = remember(opened) {
            val parentLabel = rowTitle(parent, parentRow, registry.names)
            FormController(
                target,
                null,
                repository,
                sessions,
                scope,
                if (linked) emptyMap() else mapOf(inverse to Picked(parentPid, parentLabel)),
                if (linked) mapOf(inverse to listOf(parentPid)) else emptyMap(),
            ) {
                creating = false
                list.reload()
            }
        }

        FormDialog { CrudForm(form, onCancel = { creating = false }, title = "New ${target.label}") }
    }

    val editingPid = editing
    // The edit dialog is only shown while rows are editable. A pid left in editing stays hidden if
    // that stops being true.
    if (rowsEditable && editingPid != null) {
        // The row is read fresh from its own document before it is edited.
        var row by remember(editingPid) { mutableStateOf<JsonObject?>(null) }
        var failed by remember(editingPid) { mutableStateOf<String?>(null) }
        LaunchedEffect(editingPid) {
            try {
                // A missing document counts as a failure, and the row stays null. Only
                // ServerException is turned into a message here.
                row = repository.get(target, editingPid) ?: run {
                    failed = "That ${target.label} could not be read."
                    null
                }
            } catch (e: ServerException) {
                failed = e.message
            }
        }

        FormDialog {
            val read = row
            val problem = failed
            // The failure is checked before the row, so an error replaces the spinner instead of
            // waiting for a row that will not come.
            when {
                problem != null -> {
                    ShownError(problem)
                    Text(problem, color = MaterialTheme.colorScheme.error)
                }

                read == null -> CircularProgressIndicator()

                else -> {
                    // This is keyed on the row that was read, so the editor keeps its input across
                    // recompositions and is rebuilt only after a new read.
                    val editor = remember(read) {
                        val parentLabel = rowTitle(parent, parentRow, registry.names)
                        FormController(
                            target,
                            read,
                            repository,
                            sessions,
                            scope,
                            if (!linked && inverse != null) {
                                mapOf(inverse to Picked(parentPid, parentLabel))
                            } else {
                                emptyMap()
                            },
                        ) {
                            // A save closes the dialog and reloads the list so changed values
                            // show.
                            editing = null
                            list.reload()
                        }
                    }

                    CrudForm(editor, onCancel = { editing = null }, title = target.label)
                }
            }
        }
    }

    val viewingPid = viewing
    if (embedded && viewRows && viewingPid != null) {
        // This is keyed by pid, so viewing another row starts over with a spinner and no old
        // error.
        var row by remember(viewingPid) { mutableStateOf<JsonObject?>(null) }
        var failed by remember(viewingPid) { mutableStateOf<String?>(null) }
        LaunchedEffect(viewingPid) {
            try {
                row = repository.get(target, viewingPid) ?: run {
                    failed = "That ${target.label} could not be read."
                    null
                }
            } catch (e: ServerException) {
                failed = e.message
            }
        }

        FormDialog {
            val read = row
            val problem = failed
            when {
                problem != null -> {
                    ShownError(problem)
                    Text(problem, color = MaterialTheme.colorScheme.error)
                }

                read == null -> CircularProgressIndicator()

                else -> RowLook(target, read, registry.names)
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // This button is the only way out of the view dialog, because the dialog itself
                // cannot be dismissed.
                val close = { viewing = null }
                TextButton(onClick = close, modifier = Modifier.shortcut(close, action = ShortcutAction.CANCEL)) {
                    Text("Close")
                }
            }
        }
    }
}

/**
 * One row, read-only: a "Details" tab with its fields and one tab per collection it has.
 */
@Composable
private fun RowLook(
    spec: EntitySpec,
    row: JsonObject,
    names: EntityNames,
) {
    var tab by remember { mutableIntStateOf(0) }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("${spec.label} — ${rowTitle(spec, row, names)}", style = MaterialTheme.typography.headlineSmall)

        val collections = spec.collections
        // The tab list holds one entry more than there are collections, so the highest valid index
        // is collections.size. With two collections, tabs 0 to 2 are valid, and a stale tab 5 is
        // shown as tab 2.
        val shown = tab.coerceIn(0, collections.size)
        val tabs = listOf("Details") + collections.map { it.label }
        RowTabs(tabs, shown) { tab = it }

        if (shown == 0) {
            RowDetails(spec, row, names)
        } else {
            // Keyed by collection, so each tab keeps its own list state.
            key(collections[shown - 1].name) {
                // Lists nested in this read-only view offer no Add. They pass neither editRows,
                // viewRows nor openRow, so their rows do nothing when clicked.
                RelatedList(spec, row, collections[shown - 1], embedded = true, offerNew = false)
            }
        }
    }
}

/**
 * A dialog for a row's form: it is not dismissed by clicking outside, is at most 900dp wide and
 * scrolls past 720dp of height.
 */
@Composable
private fun FormDialog(content: @Composable () -> Unit) {
    // Dismiss requests are ignored. The content must close the dialog by clearing its own state,
    // through Cancel, Save or Close.
    AppDialog(onDismissRequest = {}, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        ShortcutLayer {
            Surface(
                modifier = Modifier
                    .padding(24.dp)
                    .widthIn(max = 900.dp)
                    .fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                tonalElevation = 6.dp,
            ) {
                Column(
                    modifier = Modifier
                        .heightIn(max = 720.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                ) {
                    content()
                }
            }
        }
    }
}

/**
 * A many-to-many collection with a picker that links an existing row to the parent. Links can be
 * added here but not removed.
 */
@Composable
fun ManyToManyEditor(
    parent: EntitySpec,
    parentRow: JsonObject,
    relationship: RelationshipSpec,
) {
    val registry = koinInject<EntityRegistry>()
    val repository = koinInject<EntityRepository>()
    val host: CrudHost? = LocalCrudHost.current
    val target = registry.find(relationship.target)
    val parentPid = pid(parentRow).orEmpty()
    // Without a target screen, a picker or a writable parent, only the plain list is shown.
    if (target == null || relationship.picker == null || parent.readOnly) {
        RelatedList(parent, parentRow, relationship)
        return
    }

    val list = collectionList(parent, parentPid, relationship, target)
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped after each link, so the picker starts over empty.
    var linkedCount by remember { mutableIntStateOf(0) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(relationship.label, style = MaterialTheme.typography.titleMedium)
        error?.let { ShownError(it); Text(it, color = MaterialTheme.colorScheme.error) }
        // Rows open only when a host exists and allows it. Otherwise they are not clickable.
        val onClick: ((String, Int) -> Unit)? = if (host?.canOpen?.invoke(target.name) == true) {
            { pid, _ -> host?.openRow?.invoke(target.name, pid) }
        } else {
            null
        }
        CrudList(list, onClick, fillHeight = false)
        // When linkedCount changes, the picker is discarded and recreated empty.
        key(linkedCount) {
            RelationshipPicker(
                relationship,
                "",
                null,
                onChange = { pid, _ ->
                    if (pid.isNotEmpty() && !busy) {
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                repository.link(parent, parentPid, relationship, pid)
                                // The count is bumped only after a successful link, so after a
                                // failure the picker keeps its choice for another try.
                                linkedCount++
                                list.reload()
                            } catch (e: ServerException) {
                                error = e.message
                            } finally {
                                // This runs on every outcome, so the picker is enabled again even
                                // when linking throws.
                                busy = false
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                required = false,
                label = "Add ${relationship.targetLabel}",
                role = ShortcutRole.TEXT,
            )
        }
        Notice("Links can be added but not removed.")
    }
}

/**
 * The list controller for a parent's collection: filtered by the link member when the
 * relationship has one, else loaded through the repository's related rows.
 */
@Composable
private fun collectionList(
    parent: EntitySpec,
    parentPid: String,
    relationship: RelationshipSpec,
    target: EntitySpec,
): ListController {
    val repository = koinInject<EntityRepository>()
    val linkMember = relationship.linkMember
    return if (linkMember != null) {
        // With a link member, rows are filtered by the parent's pid and the target's search stays
        // available.
        rememberListController(target, target.columns, target.documents.search, LinkedTo(linkMember, parentPid))
    } else {
        // The load is remembered under its inputs, so a new loader is made only when the parent,
        // relationship or pid changes. This path has no search.
        val load = remember(repository, parent, relationship, parentPid) { suspend { repository.related(parent, relationship, parentPid) } }
        rememberListController(target, target.columns, null, null, load)
    }
}

@Composable
fun Notice(text: String) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer) {
        Text(text, Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
    }
}
