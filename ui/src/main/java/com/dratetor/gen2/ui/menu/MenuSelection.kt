package com.dratetor.gen2.ui.menu

/**
 * The current menu selection; [screen], [entity] and [entry] are each optional.
 */
data class MenuSelection(
    val screen: String? = null,
    val entity: String? = null,
    val entry: String? = null,
)
