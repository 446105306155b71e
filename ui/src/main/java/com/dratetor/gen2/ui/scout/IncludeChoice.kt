package com.dratetor.gen2.ui.scout

/**
 * An include the user can add: its dot-path, its [label], whether it is to-many, and the human [blocked]
 * reason when that option is not usable. [blocked] is null for any usable include.
 */
data class IncludeChoice(val path: String, val label: String, val many: Boolean, val blocked: String? = null)
