package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.data.ServerException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The state behind one open editor form.
 *
 * `fixed` is what a sub-grid pre-fills: the references that tie the row to
 * its parent, which the user does not get to choose. `onSaved` is handed the
 * row the server returned.
 */
class FormController(
    val spec: EntitySpec,
    val row: JsonObject?,
    private val repository: EntityRepository,
    sessions: SessionStore,
    private val scope: CoroutineScope,
    val fixed: Map<String, Picked> = emptyMap(),
    private val links: Map<String, List<String>> = emptyMap(),
    private val onSaved: (JsonObject) -> Unit,
) {
    /** The tenant of the signed-in session, if there is one. */
    val tenantCode: String? = sessions.session.value?.tenantCode

    /**
     * The fixed references are added last, so they replace whatever the stored row links to under
     * the same name.
     */
    private val _state = MutableStateFlow(
        FormUiState(
            values = if (row == null) newValues(spec, sessions.session.value?.timeZone) else valuesOf(row),
            picked = pickedOf(row) + fixed,
        ),
    )
    val uiState: StateFlow<FormUiState> = _state.asStateFlow()

    /** Whether the user has changed anything since the form opened or was last saved. */
    var edited: Boolean = false
        private set

    val isNew: Boolean get() = row == null

    /** The fields the form shows: editable ones, and server-owned ones it can read. References are picked instead. */
    val fields: List<FieldSpec> = spec.fields.filter {
        it.control != Control.REFERENCE && (it.editable || (it.readable && it.serverOwned))
    }

    fun onValue(field: FieldSpec, value: String) =
        changed(field.name) { it.copy(values = it.values + (field.name to value)) }

    fun onPick(relationship: RelationshipSpec, pid: String, label: String) =
        changed(relationship.name) {
            it.copy(
                picked = if (pid.isEmpty()) it.picked - relationship.name
                else it.picked + (relationship.name to Picked(pid, label)),
            )
        }

    private fun changed(clearing: String, change: (FormUiState) -> FormUiState) {
        edited = true
        // A field, once the user has touched it, no longer has a problem; the message goes with the last one.
        _state.update {
            change(it).let { s ->
                val problems = s.problems - clearing
                // The form-wide message stays while any problem remains and goes with the last
                // one.
                s.copy(problems = problems, message = if (problems.isEmpty()) null else s.message)
            }
        }
    }

    /**
     * The cancel waiting for the user to confirm the discard. A form with
     * nothing in it closes without being asked, because there is nothing in
     * it to lose.
     */
    private var pendingCancel: (() -> Unit)? = null

    fun cancel(proceed: () -> Unit) =
        if (edited) {
            pendingCancel = proceed
            _state.update { it.copy(confirmingDiscard = true) }
        } else {
            // When nothing is edited, no confirmation state is set and no cancel is kept pending.
            proceed()
        }

    fun confirmDiscard() {
        forgetEdits()
        _state.update { it.copy(confirmingDiscard = false) }
        // The discard is forgotten before `proceed` runs, so a second cancel from inside it goes
        // straight through.
        pendingCancel?.invoke()
        // Cleared after running, so a later confirm does not repeat the same cancel.
        pendingCancel = null
    }

    /** Marks the form as having no unsaved edits. */
    fun forgetEdits() {
        edited = false
    }

    fun keepEditing() = _state.update { it.copy(confirmingDiscard = false, confirmingSave = false) }

    /**
     * A new or unchanged row is written straight away. An edited existing row
     * overwrites what is stored, so it asks first.
     */
    fun save() {
        if (!validate()) return
        // An existing row that is unchanged skips the overwrite question.
        if (row != null && edited) {
            _state.update { it.copy(confirmingSave = true) }
        } else {
            write()
        }
    }

    fun confirmSave() {
        _state.update { it.copy(confirmingSave = false) }
        write()
    }

    /**
     * Checks the values before they are sent, so that a failure can point at
     * the field to fix instead of showing only an alert.
     */
    private fun validate(): Boolean {
        val state = _state.value
        val problems = buildMap {
            for (field in spec.fields) {
                if (!field.asks(isNew)) continue
                problemWith(field, state.values[field.name].orEmpty())?.let { put(field.name, it) }
            }
            // A required reference the user has not picked.
            for (link in spec.foreignKeys) {
                // Owned, kept and nullable references may be left empty.
                if (link.owned || link.kept || link.nullable) continue
                if (state.picked[link.name] == null) put(link.name, "${link.label} is required")
            }
        }
        _state.update {
            it.copy(problems = problems, message = if (problems.isEmpty()) null else SOME_FIELDS)
        }
        return problems.isEmpty()
    }

    private fun write() {
        val state = _state.value
            // A sub-grid's parent is given, not chosen, and always goes into the input.
            val picked = state.picked.mapValues { it.value.pid } + fixed.mapValues { it.value.pid }
            val input = buildInput(spec, row, state.values, picked, links)
        // Any earlier message is cleared so that only this save's outcome is shown.
        _state.update { it.copy(busy = true, message = null) }
        scope.launch {
            try {
                val saved = repository.save(spec, input)
                // Edits are forgotten before `onSaved` runs, so a cancel made from inside it
                // closes without asking.
                forgetEdits()
                _state.update { it.copy(busy = false) }
                onSaved(saved)
            } catch (e: ServerException) {
                // After a server failure `edited` stays as it was, so the form still asks before
                // it is discarded.
                _state.update { it.copy(busy = false, message = e.message) }
            }
        }
    }

    private fun valuesOf(row: JsonObject): Map<String, String> =
        // Reference fields are left out here.
        spec.fields.filter { it.control != Control.REFERENCE }
            .associate { it.name to controlValue(it, at(row, it.name)) }

    private fun pickedOf(row: JsonObject?): Map<String, Picked> {
        row ?: return emptyMap()
        // A reference that did not come back as an object with an id is left unpicked.
        return buildMap {
            for (link in spec.foreignKeys) {
                val target = row[link.name] as? JsonObject ?: continue
                val key = pid(target) ?: continue
                // The label is taken from the linked row itself.
                put(link.name, Picked(key, target.rowLabel(link.displayFields)))
            }
        }
    }

    companion object {
        private const val SOME_FIELDS = "Some fields need looking at."
    }
}
