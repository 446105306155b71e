package com.dratetor.gen2.ui.flow

import kotlinx.serialization.json.JsonObject

/** Looks up the rows behind a flow's stations. */
interface FlowReader {
    /**
     * Fetches one station's row for the given id; may return null.
     */
    suspend fun row(station: FlowStation, id: String): JsonObject?
    suspend fun linked(station: FlowStation, parents: List<JsonObject>): LinkedRows?
}
