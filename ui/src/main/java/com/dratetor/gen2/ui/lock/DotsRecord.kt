package com.dratetor.gen2.ui.lock

import kotlinx.serialization.Serializable

/** Tally of games against the computer, saved separately from the live game. */
@Serializable
data class DotsRecord(val won: Int = 0, val lost: Int = 0, val drawn: Int = 0)
