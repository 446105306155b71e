/*
 * Identifies a result column by key and kind; formatCell formats each cell according to its kind.
 */
package com.dratetor.gen2.ui.scout

import kotlinx.serialization.Serializable

@Serializable data class ScoutResultColumn(val key: String, val kind: ScoutValueKind)
