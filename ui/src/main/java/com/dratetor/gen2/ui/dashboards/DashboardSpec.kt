package com.dratetor.gen2.ui.dashboards

/** One dashboard with its optional default range. */
public data class DashboardSpec(
    val name: String,
    val label: String,
    val from: String? = null,
    val to: String? = null,
    val ranged: Boolean = true,
)
