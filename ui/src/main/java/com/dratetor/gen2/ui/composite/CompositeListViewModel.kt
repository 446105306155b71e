/*
 * Builds a ListController over a composite's root document and keeps it in step with the session.
 * It chooses the columns, document and quick filter, then seeds the initial query with filters
 * from the quick filter. It also watches the session's lock flag and reloads the list when the
 * session is unlocked again.
 */
package com.dratetor.gen2.ui.composite

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.crud.CellContext
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.EntityRepository
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.ListController
import com.dratetor.gen2.ui.crud.ListQuery
import com.dratetor.gen2.ui.crud.quickFilterEntries
import com.dratetor.gen2.ui.format.FieldDefault
import com.dratetor.gen2.ui.format.Formats

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The composite list: a [ListController] for the composite's root document,
 * using the composite's declared list spec, or the root's columns and search
 * document when none is declared.
 */
class CompositeListViewModel(
    val spec: CompositeSpec,
    /** The composite's root document. */
    val root: EntitySpec,
    repository: EntityRepository,
    sessions: SessionStore,
    registry: EntityRegistry,
) : ViewModel() {

    /**
     * With no declared list spec, the root's columns are used, with its search document, else its
     * list document, else an empty one.
     */
    private val declared = spec.list ?: CompositeListSpec(
        root.columns,
        root.documents.search ?: root.documents.list.orEmpty(),
    )

    private val context = CellContext(root, registry.names, registry)

    /**
     * An initial filter's default is today in the session's time zone. A column without a known
     * field is treated as a text control.
     */
    val list = ListController(
        spec = root,
        columns = declared.columns,
        document = declared.document,
        linkedTo = null,
        repository = repository,
        sessions = sessions,
        scope = viewModelScope,
        context = context,
        initial = ListQuery(
            filters = quickFilterEntries(
                declared.quickFilter,
                Formats.defaultValue(false, FieldDefault.TODAY, sessions.session.value?.timeZone),
            ) { column -> context.fieldAt(column)?.control ?: Control.TEXT },
        ),
    )

    /**
     * Property initialisers run first, so list exists before this collector starts.
     */
    init {
        // Reload the list whenever the session becomes unlocked again.
        viewModelScope.launch {
            // A missing session counts as unlocked. drop(1) skips the current state, so false,
            // true, false reloads once.
            sessions.session.map { it?.locked ?: false }.distinctUntilChanged()
                .drop(1).filter { !it }.collect { list.reload() }
        }
    }
}
