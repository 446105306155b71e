package com.dratetor.gen2.ui.components

/** Grantable screens read for the permission matrix, or the problem met while reading them. */
private data class ScreensRead(val screens: List<GrantableScreen>? = null, val problem: String? = null)
