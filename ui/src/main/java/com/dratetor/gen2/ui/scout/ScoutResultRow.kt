/*
 * Serializable row of nullable cells; defaults let absent keys decode.
 */
package com.dratetor.gen2.ui.scout

import kotlinx.serialization.Serializable

@Serializable
data class ScoutResultRow(
    val pid: String? = null,
    val cells: List<String?> = emptyList()
)
