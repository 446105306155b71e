package com.dratetor.gen2.ui.menu

/**
 * A menu screen: its [name], [kind], visible [menuLabel], the [checkpoint] and [group]
 * it belongs to, and an optional [shortcut].
 */
data class MenuScreen(
    val name: String,
    val kind: ScreenKind,
    val menuLabel: String,
    val checkpoint: String,
    val group: String,
    val shortcut: Int? = null,
)
