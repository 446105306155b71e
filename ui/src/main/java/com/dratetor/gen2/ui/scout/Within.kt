package com.dratetor.gen2.ui.scout

/**
 * The working specifics of a temporal phrase, with the last and next counts kept
 * as separate fields.
 */
data class Within(
    val last: Int? = null,
    val next: Int? = null,
    val unit: DateUnit? = null,
    val period: Period? = null,
)
