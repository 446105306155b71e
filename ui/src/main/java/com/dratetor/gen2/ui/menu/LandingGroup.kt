package com.dratetor.gen2.ui.menu

/** Группа карточек на стартовом экране. */
data class LandingGroup(val name: String, val label: String, val items: List<LandingItem>)
