package com.dratetor.gen2.ui.nav

/**
 * A navigable destination.
 */
sealed interface Route {
    data object Home : Route

    data class Group(val name: String) : Route

    data class Screen(val name: String) : Route

    data class ScreenRow(
        val name: String,
        val pid: String?,
        val from: String? = null,
        val fromId: String? = null,
    ) : Route

    /**
     * Inside this interface, List names this route rather than the collection type, so a
     * collection here must be written kotlin.collections.List.
     */
    data class List(val entity: String) : Route

    data class Row(val entity: String, val pid: String?) : Route

    data class Account(val name: String, val params: Map<String, String> = emptyMap()) : Route {
        /** Returns the named parameter, or an empty string if it is absent. */
        fun param(name: String) = params[name] ?: ""
    }

    data class Legal(val doc: String? = null) : Route
}
