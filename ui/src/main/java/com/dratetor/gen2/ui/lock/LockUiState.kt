/*
 * Immutable state with password text, busy and leaving flags, and optional message and ended
 * strings, all defaulted.
 */
package com.dratetor.gen2.ui.lock

data class LockUiState(
    val password: String = "",
    val busy: Boolean = false,
    val message: String? = null,
    val ended: String? = null,
    val leaving: Boolean = false,
)
