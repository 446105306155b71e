package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.data.ExportScreen
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

/**
 * The schema-driven list screen for one entity, with an "add new" action when the entity is
 * writable. The list view model is keyed per entity name in Koin.
 */
@Composable
fun CrudListScreen(spec: EntitySpec, onOpen: (String) -> Unit, onNew: () -> Unit) {
    // The key gives each entity its own view model instance; without it, switching entities would
    // reuse the first one and its spec, since the parameters are only applied on creation.
    val vm: EntityListViewModel = koinViewModel(key = "list:${spec.name}") { parametersOf(spec) }
    // Shared trail recorder: opening a row records its position in the list
    val trails: RowTrails = koinInject()
    // Keyed on the view model, so the reload also runs again when a different entity's view model
    // replaces it.
    LaunchedEffect(vm) { vm.list.reload() } // refresh on (re)entry
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(spec.label, style = MaterialTheme.typography.headlineSmall)
        val list = vm.list
        // The trail is stored before navigating; a null trail records nothing.
        val openRow = { id: String, index: Int ->
            vm.list.trail(index)?.let { trails.put(spec.name, it) } // record the position to return back onto
            onOpen(id)
        }
        CrudList(
            list = list,
            onOpen = openRow,
            onNew = onNew.takeIf { !spec.readOnly && spec.documents.upsert != null },
            exportScreen = ExportScreen.table(spec.name, spec.label),
        )
    }
}
