package com.dratetor.gen2.ui.flow

/** A placed station as the renderer sees it, with everything the state function derived. */
data class StationView(
    val station: FlowStation,
    val state: StationState,
    /** This station is the tapped card's step. */
    val here: Boolean,
    /** The card's muted sub-line. */
    val sub: String,
    /** True when tapping opens the zoom card. */
    val openable: Boolean,
)
