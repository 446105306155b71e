package com.dratetor.gen2.ui.crud

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.data.ServerException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The row screen for any entity. [RowKey] says whether it shows an existing row (by id)
 * or a new empty form.
 */
class EntityRowViewModel(
    val spec: EntitySpec,
    key: RowKey,
    private val repository: EntityRepository,
    private val sessions: SessionStore,
) : ViewModel() {
    private val state = MutableStateFlow(RowUiState())
    val uiState: StateFlow<RowUiState> = state.asStateFlow()

    init {
        val pid = key.pid
        // A new row has no pid, so the form opens at once and row stays null, which closeForm
        // reads as the new-row case.
        if (pid == null) state.value = RowUiState(form = form(null))
        else load(pid, openEditing = key.edit)
    }

    fun noticeShown() = state.update { it.copy(notice = null) }

    private fun load(pid: String, openEditing: Boolean = false) {
        state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val fresh = repository.get(spec, pid)
                state.update {
                    // A null result means the row no longer exists, so the previous row and form
                    // are kept.
                    if (fresh == null) it.copy(loading = false, error = "This ${spec.label} is not there any more.")
                    else it.copy(
                        loading = false, row = fresh,
                        // Open straight into the form when asked to edit, unless the entity is read-only.
                        form = if (openEditing && !spec.readOnly) form(fresh) else it.form,
                    )
                }
            } catch (e: ServerException) {
                state.update { it.copy(loading = false, error = e.message) }
            }
        }
    }

    // Saving a new row closes the screen; saving an existing one shows it and reloads it.
    private fun form(row: JsonObject?) = FormController(spec, row, repository, sessions, viewModelScope) { saved ->
        if (row == null) state.update { it.copy(closed = true, notice = "Saved") }
        else {
            // Re-read the saved row from the server.
            state.update { it.copy(row = saved, form = null, notice = "Saved") }
            // Reload without openEditing, so the form stays closed when the fresh row arrives.
            saved.pid()?.let { load(it) }
        }
    }

    fun edit() {
        // Editing starts from the shown row and does nothing before a row has loaded.
        val current = state.value.row ?: return
        state.update { it.copy(form = form(current), error = null) }
    }

    /** Closing the form on an existing row goes back to the row; on a new one it closes the screen. */
    fun closeForm() = state.update {
        if (it.row == null) it.copy(closed = true) else it.copy(form = null)
    }
    fun onTab(tab: Int) = state.update { it.copy(tab = tab) }
    fun askDelete() = state.update { it.copy(showDelete = true) }
    fun dismissDelete() = state.update { it.copy(showDelete = false) }

    fun delete() {
        val current = state.value.row ?: return
        // A row without a pid cannot be deleted, so the call does nothing.
        val pid = current.pid() ?: return
        // Hide the confirm dialog and clear old errors before the request starts.
        state.update { it.copy(deleting = true, error = null, showDelete = false) }
        viewModelScope.launch {
            try {
                repository.delete(spec, pid)
                state.update { it.copy(deleting = false, closed = true, notice = "Deleted") }
            } catch (e: ServerException) {
                state.update { it.copy(deleting = false, error = e.message) }
            }
        }
    }
}
