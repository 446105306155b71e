package com.dratetor.gen2.ui.menu

/** A top tab name + its visible label. */
data class MenuTab(val name: String, val label: String)
