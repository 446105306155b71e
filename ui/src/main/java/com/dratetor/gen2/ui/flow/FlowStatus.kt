package com.dratetor.gen2.ui.flow

/** The open flow's per-station status. */
data class FlowStatus(
    val done: List<String>,
    val stopped: List<String>,
    val labels: Map<String, String>,  // station key → readable step label
)
