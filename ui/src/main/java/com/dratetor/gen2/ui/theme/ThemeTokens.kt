package com.dratetor.gen2.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * All design tokens for a single theme.
 */
data class ThemeTokens(
    val dark: Boolean,
    val font: ThemeFont,
    /** Base corner radius. */
    val radius: Int,
    val primary: Color,
    val primaryLight: Color,
    val primaryDark: Color,
    val primaryContrast: Color,
    val secondary: Color,
    val secondaryLight: Color,
    val secondaryDark: Color,
    val secondaryContrast: Color,
    val bgDefault: Color,
    val bgPaper: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val divider: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
    val info: Color,
    val themeColor: Color,
)
