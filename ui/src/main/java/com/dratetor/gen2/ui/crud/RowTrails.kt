package com.dratetor.gen2.ui.crud

/** Trails a session holds, one per entity (see [put]/[of]). */
class RowTrails {
    private val byEntity = mutableMapOf<String, TrailPosition>()

    /** Remember [position] for [entity], replacing any earlier one. */
    fun put(entity: String, position: TrailPosition) {
        byEntity[entity] = position
    }

    /** The trail for [entity], but only while it was made for the row at [pid]; otherwise null. */
    fun of(entity: String, pid: String?): TrailPosition? {
        val trail = byEntity[entity] ?: return null
        // A null pid never matches, so a trail kept for a different row is ignored rather than
        // reused.
        return trail.takeIf { pid != null && trail.pid == pid }
    }
}
