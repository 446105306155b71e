/*
 * Shows a composite's list and form screens, and carries a row's trail position from the first to
 * the second through the shared RowTrails store. The list screen records the opened row's position
 * under the composite's trail key before handing on its id. The form screen reads that position
 * back for the current id to decide whether to show the row stepper. Both screens take their view
 * models from Koin, keyed by composite name, so each composite keeps its own state.
 */
package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import com.dratetor.gen2.ui.crud.CrudList
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.RowStepper
import com.dratetor.gen2.ui.crud.RowTrails
import com.dratetor.gen2.ui.crud.TrailPosition
import com.dratetor.gen2.ui.data.ExportScreen
import kotlinx.serialization.json.JsonObject
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** The [RowTrails] key for one composite spec. */
fun trailKey(spec: CompositeSpec): String = "screen:${spec.name}"

/** A composite's grid. Opening a row records its trail position under the
 *  composite's trail key before handing the row id on. */
@Composable
fun CompositeListScreen(
    spec: CompositeSpec,
    root: EntitySpec,
    onOpen: (String) -> Unit,
    onNew: () -> Unit,
) {
    // The key includes spec.name, so each composite gets its own list view model instead of
    // sharing one.
    val list = koinViewModel<CompositeListViewModel>(key = "composite-list:${spec.name}") { parametersOf(spec, root) }
    val trails = koinInject<RowTrails>()
    // Keyed on the view model, the reload runs when this instance first enters composition, not on
    // each recomposition.
    LaunchedEffect(list) { list.list.reload() }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(spec.menuLabel, style = MaterialTheme.typography.headlineSmall)
        CrudList(
            list = list.list,
            onOpen = { idv, displayed ->
                list.list.trail(displayed)?.let { trails.put(trailKey(spec), it) }
                onOpen(idv)
            },
            onNew = if (spec.create) onNew else null,
            newLabel = "New ${spec.label}",
            exportScreen = ExportScreen.composite(spec.name, spec.menuLabel, spec.importable),
        )
    }
}

/** A composite's form. The row stepper is shown only when both a trail
 *  position and the root's spec are known. */
@Composable
fun CompositeFormScreen(
    spec: CompositeSpec,
    root: EntitySpec?,
    id: String?,
    justSaved: Boolean,
    onSaved: (JsonObject) -> Unit,
    onCancel: (() -> Unit)?,
    onStep: (String) -> Unit,
    from: CompositeSource? = null,
) {
    // With id "42" the key is "composite:orders:42". A new row copied from composite "a", id "7",
    // gets "composite:orders:new:a:7", so new forms from different sources keep separate state.
    val controller = koinViewModel<CompositeFormViewModel>(
        key = "composite:${spec.name}:${id ?: ("new" + (from?.let { ":${it.composite}:${it.id}" } ?: ""))}",
    ) { parametersOf(spec, id, justSaved, from) }
    // The first start only marks the form as shown; later starts reload it
    // unless it has unsaved edits.
    LifecycleStartEffect(controller) {
        if (controller.shown) controller.controller.reloadIfClean() else controller.shown = true
        // LifecycleStartEffect requires a stop handler; nothing here needs undoing.
        onStopOrDispose {}
    }
    val trails = koinInject<RowTrails>()
    // The lookup reruns only when id changes; positions stored later for the same id are not seen.
    val trail: TrailPosition? = remember(id) { trails.of(trailKey(spec), id) }
    // Hands the latest onSaved to the controller after each composition.
    SideEffect { controller.controller.onSaved = { it?.let(onSaved) } }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CompositeForm(controller.controller, onCancel) {
            // RowStepper takes a non-null root and trail, so both must be present.
            if (trail != null && root != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) { RowStepper(root, trail, onStep, trailKey(spec)) }
            }
        }
    }
}
