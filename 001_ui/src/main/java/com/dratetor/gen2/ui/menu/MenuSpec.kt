package com.dratetor.gen2.ui.menu

/** The menu layout: its tabs, groups and screens. */
data class MenuSpec(
    val tabs: List<MenuTab>,
    val groups: List<MenuGroup>,
    val screens: List<MenuScreen>,
)
