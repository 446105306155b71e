package com.dratetor.gen2.ui.scout

/**
 * UI state for the scout slice.
 *
 * [baseline] is compared against [toDefinition] of the live draft to tell
 * whether the tool was edited; the draft's [toQuery] is compared against the
 * last run's query to tell whether the held results are stale.
 */
data class ScoutUiState(
    val draft: Draft = Draft(),
    val name: String? = null,
    /** The definition of the draft to compare edits against — not the draft itself. */
    val baseline: String = toDefinition(Draft()),
    val ran: Ran? = null,
    val results: ScoutResults? = null,
    val page: Int = 0,
    val running: Boolean = false,
    val runError: String? = null,
    val loading: Boolean = false,
    val loadError: String? = null,
    val collapsed: Boolean = false,
    val busy: Boolean = false,
) {
    /** The tool has been touched since its baseline was taken. */
    val edited: Boolean
        get() = draft.table.isNotEmpty() && toDefinition(draft) != baseline

    /** The held results no longer match the current tool. */
    val stale: Boolean
        get() = ran != null && toQuery(draft) != ran.query

    /** Why Run is disabled right now, or null when it may run. */
    val problem: String?
        get() = when {
            // Checks run in order and the first match wins, so a missing table is reported before
            // column or condition problems.
            draft.table.isEmpty() -> "Choose a table to scout."
            // Summarising needs no chosen columns; only a plain listing must show at least one.
            !draft.summarise && draft.columns.isEmpty() -> "Choose at least one column to show."
            // One unfinished condition is enough to block Run, however many others are complete.
            draft.where.any { !isComplete(it) } -> "A condition is not finished: give it a value, or remove it."
            else -> null
        }
}
