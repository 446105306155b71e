/*
 * Walks the main lane's stations forward, starting from the own parents given.
 */
package com.dratetor.gen2.ui.flow

private suspend fun walkMain(
    mainLane: List<FlowStation>,
    own: Parents,
    offered: (String) -> Boolean,
    reads: Map<String, StationRead>,
    reader: FlowReader,
): Parents? = walkForward(offered, reads, reader, mainLane, own)
