package com.dratetor.gen2.ui.components

/**
 * A permission the server can grant. [pid] may be null, and then the screen
 * has no permission line of its own; [levels] lists each level with its codes.
 */
data class GrantableScreen(
    val code: String,
    val pid: String?,
    val label: String,
    val kind: GrantKind,
    val levels: List<Pair<GrantLevel, List<String>>>,
)
