/*
 * Pairs a pid string with a name as a plain value type.
 */
package com.dratetor.gen2.ui.daybook

data class DayBookPerson(
    val pid: String,
    val name: String,
)
