package com.dratetor.gen2.ui.daybook

import kotlinx.serialization.Serializable

/**
 * A group of the day's documents. [group] is the group's key; the
 * [CANCELLED] key marks the cancelled group.
 */
@Serializable
data class DayBookGroup(
    val group: String,
    val label: String,
    val note: String = "",
    val count: Int = 0,
) {
    /**
     * Exact, case-sensitive match on [group]; having no backing field, it is never serialized.
     */
    val cancelled: Boolean get() = group == CANCELLED

    companion object {
        const val CANCELLED = "CANCELLED"
    }
}
