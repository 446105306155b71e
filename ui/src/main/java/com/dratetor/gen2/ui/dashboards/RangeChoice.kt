package com.dratetor.gen2.ui.dashboards

/** A named entry in the range dropdown. */
public data class RangeChoice(
    val key: String,
    val label: String,
    val range: GrafanaRange?, // null = dashboard default
)
