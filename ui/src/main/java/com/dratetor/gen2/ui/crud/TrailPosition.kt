package com.dratetor.gen2.ui.crud

/** A row trail together with a position and a pid. */
data class TrailPosition(val trail: RowTrail, val position: Int, val pid: String)
