package com.dratetor.gen2.ui.flow

/**
 * A board side-spur: further stations fanning out from an existing station.
 */
data class FlowSpur(
    val from: String,           // the station this fans out from
    val stations: List<FlowStation>,
)
