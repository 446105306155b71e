package com.dratetor.gen2.ui.menu

/** Конкретный пункт прикладного экрана-раздела. */
data class MenuEntry(val key: String, val label: String)
