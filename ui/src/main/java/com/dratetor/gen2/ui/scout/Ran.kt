package com.dratetor.gen2.ui.scout

import kotlinx.serialization.json.JsonObject

/** A snapshot of one executed query: the [query], its [table] and whether it was [grouped]. */
data class Ran(val query: JsonObject, val table: String, val grouped: Boolean)
