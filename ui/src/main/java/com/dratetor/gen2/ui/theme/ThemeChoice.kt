package com.dratetor.gen2.ui.theme

/**
 * One entry in the theme list: a theme id paired with its display name.
 */
data class ThemeChoice(
    /** Theme id. */
    val id: Int,
    /** Display name. */
    val name: String,
)
