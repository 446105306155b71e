package com.dratetor.gen2.ui.theme

/**
 * Full visual spec for an app colour theme: the logic-driving [tokens] plus the root [chrome].
 */
data class AppThemeSpec(
    val id: Int,
    val tokens: ThemeTokens,
    val chrome: ThemeChrome,
)
