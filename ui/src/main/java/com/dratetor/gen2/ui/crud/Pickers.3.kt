package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.common.AppDialog
import kotlinx.serialization.json.JsonObject
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

/**
 * The shared chrome for a modal picker dialog: the `select` search-popup and the
 * standalone `lookup` dialog. It lays out the heading plus an optional leading extra
 * (a "manual entry" toggle) and trailing button, the search row, the content slot, and
 * the Close button — so the two pickers differ only in their content.
 */
@Composable
internal fun PickerChrome(
    title: String,
    query: String,
    onQueryChange: (String) -> Unit,
    matchCount: Int?,
    onClose: () -> Unit,
    extra: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) = AppDialogFrame(
    title = title,
    subtitleSlot = { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { if (extra != null) { extra() }; if (trailing != null) { trailing() } } },
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
        Icon(Icons.Filled.Search, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp))
        // A null count means matches are not known yet, so the indexing text shows in place of a
        // number.
        OutlinedTextField(value = query, onValueChange = onQueryChange, placeholder = { Text(stringResource(Res.string.search_placeholder)) }, singleLine = true, modifier = Modifier.fillMaxWidth(), trailingIcon = { Text(if (matchCount == null) stringResource(Res.string.search_indexing) else stringResource(Res.string.search_matches, matchCount), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(end = 8.dp)) })
    }
    Box(modifier = Modifier.fillMaxWidth().weight(1f)) { content() }
}

/**
 * A full-width dialog that lists the rows of [target] with the columns of [search],
 * letting the user pick one of them.
 */
@Composable
fun SearchDialog(
    target: EntitySpec,
    search: SearchDialogSpec,
    label: String,
    onClose: () -> Unit,
    onPick: (JsonObject) -> Unit,
) {
    // No link is passed, so the dialog lists rows of the target with the search columns and
    // document only.
    val list = rememberListController(target, search.columns, search.document, null)
    val state by list.uiState.collectAsStateWithLifecycle()
    // Turning off the platform default width lets the dialog span the full width.
    AppDialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        // The count here is always a number, so the search field shows the match count and never
        // the indexing text.
        PickerChrome(
            title = label,
            query = state.query,
            onQueryChange = list::setQuery,
            matchCount = state.rows.size,
            onClose = onClose,
        ) {
            LazyColumn {
                items(state.rows) { row ->
                    Text(
                        row.toString(),
                        modifier = Modifier.fillMaxWidth().clickable { onPick(row) }.padding(12.dp),
                    )
                }
            }
        }
    }
}

/**
 * Builds a [ListController] for [spec] with its dependencies taken from Koin, kept across
 * recompositions while the entity name, columns, document and link stay the same, and
 * loads its rows once it is created.
 */
@Composable
fun rememberListController(
    spec: EntitySpec,
    columns: List<ColumnSpec>,
    document: String?,
    linkedTo: LinkedTo?,
    readAll: (suspend () -> List<JsonObject>)? = null,
): ListController {
    val repository = koinInject<EntityRepository>()
    val sessions = koinInject<SessionStore>()
    val registry = koinInject<EntityRegistry>()
    // Work the controller launches in this scope is cancelled when this composable leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Only the entity name, columns, document and link key this controller, so a different readAll
    // lambda or a changed spec with the same name keeps the old controller and its loaded rows.
    val list = remember(spec.name, columns, document, linkedTo) {
        ListController(
            spec, columns, document, linkedTo, repository, sessions, scope,
            CellContext(spec, registry.names, registry), readAll,
        )
    }
    // Keyed on the controller, so rows load once per new controller rather than on every
    // recomposition; a re-keyed controller reloads straight away.
    LaunchedEffect(list) { list.reload() }
    return list
}
