package com.dratetor.gen2.ui.sphere

// --- theme palette of the scene ---

internal data class SceneTheme(
    val dark: Boolean,
    val background: String,
    val text: String,
    val muted: String,
    val accent: String,
    val accent2: String,
    val font: String,
)
