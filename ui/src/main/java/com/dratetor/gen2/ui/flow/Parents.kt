package com.dratetor.gen2.ui.flow

import kotlinx.serialization.json.JsonObject

/** What a picker shows for one of the tapped card's parent steps. */
sealed interface Parents {
    /** The parent step is hidden. */
    data object Hidden : Parents

    /** The parent step was skipped. */
    data object Skipped : Parents

    /** The parent step's submission rows. */
    data class Rows(val rows: List<JsonObject>) : Parents
}
