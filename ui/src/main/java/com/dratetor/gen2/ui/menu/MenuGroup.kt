package com.dratetor.gen2.ui.menu

/** Группа пунктов меню с необязательной вкладкой [tab]. */
data class MenuGroup(val name: String, val label: String, val tab: String? = null)
