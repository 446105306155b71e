package com.dratetor.gen2.ui

/**
 * The editable server address — offered only by builds that allow overriding the
 * built-in URL.
 */
interface ServerSetting {
    /** The built-in default. */
    val built: String

    /** The address in use (falls back to the built-in default). */
    val address: String

    /** Whether this build offers the override at all. */
    val offered: Boolean

    /** Persists the given address (blank or null to clear back to the built-in default). */
    fun set(address: String?)
}
