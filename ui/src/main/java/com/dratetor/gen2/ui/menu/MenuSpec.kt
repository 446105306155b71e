package com.dratetor.gen2.ui.menu

/** The menu layout: its tabs, groups and screens. */
data class MenuSpec(
    val tabs: List<MenuTab>,
    val groups: List<MenuGroup>,
    val screens: List<MenuScreen>,
)

const val AI_CONNECT = "AI_CONNECT"
const val SETTINGS_GROUP = "settings"
/**
 * Internal section id, kept separate from its visible label below.
 */
const val EXPERT_SECTION = "__expert"
const val EXPERT_LABEL = "EXPERT MODE"
