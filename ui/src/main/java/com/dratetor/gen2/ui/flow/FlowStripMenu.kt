package com.dratetor.gen2.ui.flow

import kotlinx.serialization.json.JsonObject

/** The menu of linked rows opened for a station. `rows` is null while the
 *  rows are still being fetched. */
data class Menu(
    val station: FlowStation,
    val rows: List<JsonObject>?,
    val more: Int,
)
