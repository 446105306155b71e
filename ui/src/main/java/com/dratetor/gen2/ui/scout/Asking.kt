/*
 * A closed set of three cases, of which only Table carries data, an entity name.
 */
package com.dratetor.gen2.ui.scout

sealed interface Asking {
    data class Table(val entity: String) : Asking
    data object Delete : Asking
    data object Clear : Asking
}
