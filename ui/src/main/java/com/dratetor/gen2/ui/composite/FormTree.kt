package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.composite.lines.LinesState
import com.dratetor.gen2.ui.crud.pid
import kotlinx.serialization.json.JsonObject

/**
 * The in-memory state of one open form: every leaf's value and every
 * reference's linked entity, keyed by its path from the root.
 */
data class FormTree(
    val values: Map<String, String> = emptyMap(),
    /**
     * Read-only labels, kept separate from [values].
     */
    val labels: Map<String, String> = emptyMap(),
    val linked: Map<String, JsonObject> = emptyMap(),
    val sets: Map<String, List<JsonObject>> = emptyMap(),
    /**
     * Per-node navigation [NodeMode], keyed by node path; an absent entry means
     * "not chosen yet".
     */
    val modes: Map<String, NodeMode> = emptyMap(),
    /**
     * Row-editor state of each line part, keyed by part path.
     */
    val lines: Map<String, LinesState> = emptyMap(),
) {
    /**
     * An absent path reads as "", so an unset leaf and an empty one look alike.
     */
    fun value(path: String): String = values[path].orEmpty()

    /** The id of the entity linked at [path], or "" if none. */
    fun linkedId(path: String): String =
        if (path.isEmpty()) "" else linked[path]?.pid().orEmpty()

    /**
     * Points the reference at [path] to the entity [identity] and drops every
     * descendant entry (keys starting with `path.`) from values, labels, linked,
     * sets and lines. Modes are kept.
     */
    fun relinked(path: String, identity: JsonObject): FormTree {
        // The trailing dot limits the drop to descendants: relinking "a" removes "a.b" but keeps
        // sibling "ab" and the entry at "a" itself.
        val prefix = "$path."
        // Only linked gets a new entry at path; the + runs after the filter, so it replaces any
        // earlier link there.
        return copy(
            values = values.filterKeys { !it.startsWith(prefix) },
            labels = labels.filterKeys { !it.startsWith(prefix) },
            linked = linked.filterKeys { !it.startsWith(prefix) } + (path to identity),
            sets = sets.filterKeys { !it.startsWith(prefix) },
            lines = lines.filterKeys { !it.startsWith(prefix) },
        )
    }

    /**
     * Overwrites any earlier mode at path.
     */
    fun withMode(path: String, mode: NodeMode): FormTree =
        copy(modes = modes + (path to mode))
}
