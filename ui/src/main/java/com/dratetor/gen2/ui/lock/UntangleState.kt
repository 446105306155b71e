/*
 * Serializable record of points, edges, a move count and a done flag.
 */
package com.dratetor.gen2.ui.lock

import kotlinx.serialization.Serializable

@Serializable
data class UntangleState(
    val n: Int,
    val pts: List<List<Int>>,
    val edges: List<List<Int>>,
    val moves: Int = 0,
    val done: Boolean = false
)
