package com.dratetor.gen2.ui.scout

/**
 * A table a question can start on, with its display label and a [more] flag.
 */
data class StartTable(val entity: String, val label: String, val more: Boolean)
