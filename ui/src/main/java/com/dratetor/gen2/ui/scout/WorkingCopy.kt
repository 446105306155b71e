package com.dratetor.gen2.ui.scout

/**
 * The whole working copy: the model being edited and the state kept alongside it.
 * The baseline is the definition the draft is compared against to tell whether it
 * is unsaved. The ran snapshot and its results, the page and whether the editor is
 * collapsed are kept here too.
 */
data class WorkingCopy(
    val draft: Draft,
    val name: String?,
    val baseline: String,
    val ran: Ran?,
    val results: ScoutResults?,
    val page: Int,
    val collapsed: Boolean,
) {
    /**
     * A draft with no table never counts as unsaved; otherwise any definition text differing from
     * the baseline does.
     */
    val unsaved: Boolean get() = draft.table.isNotEmpty() && toDefinition(draft) != baseline
}
