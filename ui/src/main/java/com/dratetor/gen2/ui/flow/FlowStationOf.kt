package com.dratetor.gen2.ui.flow

/** A station together with the flow it belongs to. */
data class FlowStationOf(val flow: FlowSpec, val station: String)
