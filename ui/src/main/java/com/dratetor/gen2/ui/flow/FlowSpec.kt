/*
 * Defines one flow board: its main stations plus optional branch lines and spurs, both empty by
 * default.
 */
package com.dratetor.gen2.ui.flow

data class FlowSpec(
    val name: String,
    val colour: String,
    val limit: Int,
    val stations: List<FlowStation>,
    val branches: List<List<FlowStation>> = emptyList(),
    val spurs: List<FlowSpur> = emptyList(),
)
