package com.dratetor.gen2.ui.daybook

/** Configuration for one day book. [maxRange] defaults to three months. */
data class DayBookSpec(
    val name: String,
    val label: String,
    val opens: String,
    val tabs: List<DayBookTab>,
    val document: String,
    val people: String?,
    val peopleField: String?,
    val person: String,
    val maxRange: DayBookSpan = DayBookSpan(3, "month"),
)
