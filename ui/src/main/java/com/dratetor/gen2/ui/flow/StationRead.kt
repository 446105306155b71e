package com.dratetor.gen2.ui.flow

import kotlinx.serialization.json.JsonObject

/**
 * One station's read result: its [rows] (with [more] the overflow), the rows of its
 * parent steps in [parents], whether it is [hidden] or [skipped], and [here].
 */
data class StationRead(
    val rows: List<JsonObject>?,
    val more: Int = 0,
    val parents: List<JsonObject>? = null,
    val hidden: Boolean = false,
    val skipped: Boolean = false,
    val here: Here? = null,
)
