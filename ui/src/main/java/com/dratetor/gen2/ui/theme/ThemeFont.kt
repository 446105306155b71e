package com.dratetor.gen2.ui.theme

/** Typeface for a theme. SYSTEM keeps the OS default. */
enum class ThemeFont { SYSTEM, JETBRAINS_MONO, PLUS_JAKARTA_SANS, DM_SANS, NUNITO }
