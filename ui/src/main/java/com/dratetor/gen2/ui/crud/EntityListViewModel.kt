/*
 * Builds a read-only list's state: a ListController over the repository, plus a collector that
 * reloads it when the session becomes unlocked.
 */
package com.dratetor.gen2.ui.crud

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratetor.gen2.ui.auth.SessionStore
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Readonly entity list — owns the controller; reloads the list each time the session
 *  goes from locked to unlocked. */
class EntityListViewModel(
    val spec: EntitySpec,
    repository: EntityRepository,
    sessions: SessionStore,
    registry: EntityRegistry,
) : ViewModel() {
    /**
     * Uses the search document when the spec has one, else the list document.
     */
    val list = ListController(
        spec = spec,
        columns = spec.columns,
        document = spec.documents.search ?: spec.documents.list,
        linkedTo = null,
        repository = repository,
        sessions = sessions,
        scope = viewModelScope,
        context = CellContext(spec, registry.names, registry),
    )

    init {
        viewModelScope.launch {
            // Null counts as unlocked; drop(1) ignores the initial state, so only changes reload,
            // e.g. locked true then false, or locked then null.
            sessions.session
                .map { it?.locked ?: false }
                .distinctUntilChanged()
                .drop(1)
                .filter { !it }
                .collect { list.reload() }
        }
    }
}
