package com.dratetor.gen2.ui.flow

/**
 * Per-station progress for a flow board. Whether this station's own detail is
 * finished is [FlowStation.status]; this names the field counted against, the
 * part labels, the done ones, and the route for each label.
 */
data class FlowProgress(
    val field: String,          // the field progress is counted against
    val of: String? = null,     // what the count is out of; null = no count
    val part: List<String>? = null, // part labels
    val done: List<String>? = null, // done part labels
    val labels: Map<String, String>? = null, // label → route
)
