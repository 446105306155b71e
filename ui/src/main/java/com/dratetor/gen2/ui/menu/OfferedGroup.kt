package com.dratetor.gen2.ui.menu

/**
 * An offered group together with its screen entries.
 */
data class OfferedGroup(val group: MenuGroup, val screens: List<MenuScreen>)
