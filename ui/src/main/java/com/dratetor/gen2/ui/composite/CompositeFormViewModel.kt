package com.dratetor.gen2.ui.composite

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.data.GraphQLClient

/**
 * Drives a [CompositeFormScreen], owning the controller so a configuration change keeps
 * the in-flight draft. The schema is limited to the checkpoints held by the current session;
 * the caller's `pid`, name, tenant and time zone are handed to the controller.
 */
class CompositeFormViewModel(
    spec: CompositeSpec,
    id: String?,
    justSaved: Boolean,
    from: CompositeSource?,
    graphql: GraphQLClient,
    sessions: SessionStore,
) : ViewModel() {

    val controller: CompositeFormController

    /** One-shot latch kept here so it survives the screen being re-created. */
    var shown: Boolean = false

    init {
        // Read once at construction, so a later session change does not reach this controller.
        val session = sessions.session.value
        // With no session the set is empty, so every checkpoint code tests false.
        val held = (session?.checkpoints ?: emptyList()).toSet()
        val node = restrictToAccess(spec.node, { code -> code in held })
        // A missing pid or name falls back to ""; username takes precedence over displayName.
        controller = CompositeFormController(
            spec,
            node,
            id,
            graphql,
            viewModelScope,
            session?.tenantCode,
            session?.timeZone,
            CurrentUser(session?.pid ?: "", session?.username ?: session?.displayName ?: ""),
            justSaved,
            from,
        )
    }
}
