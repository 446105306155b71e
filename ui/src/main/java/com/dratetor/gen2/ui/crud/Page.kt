package com.dratetor.gen2.ui.crud

import kotlinx.serialization.json.JsonObject

/** One page of rows, with the total row count. */
data class Page(val rows: List<JsonObject>, val totalRows: Int)
