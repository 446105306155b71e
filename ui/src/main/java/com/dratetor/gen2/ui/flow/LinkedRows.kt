package com.dratetor.gen2.ui.flow

import kotlinx.serialization.json.JsonObject

/** Rows of a linked form, plus [more]: the count of rows beyond those listed. */
data class LinkedRows(val rows: List<JsonObject>, val more: Int)
