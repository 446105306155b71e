package com.dratetor.gen2.ui.menu

import com.dratetor.gen2.ui.crud.EntitySpec

/**
 * Карточка стартового меню: либо ссылка на прикладной экран ([Screen]),
 * либо таблица ([Table]).
 */
sealed interface LandingItem {
    /**
     * Both kinds take their key from a name, so a screen and a table with the same name share one
     * key.
     */
    val key: String
    val label: String

    data class Screen(val screen: MenuScreen) : LandingItem {
        override val key: String get() = screen.name
        override val label: String get() = screen.menuLabel
    }

    data class Table(val spec: EntitySpec) : LandingItem {
        override val key: String get() = spec.name
        override val label: String get() = spec.label
    }
}
