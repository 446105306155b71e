/*
 * Walks a spur's stations forward, starting from the parents read at the spur's from point.
 */
package com.dratetor.gen2.ui.flow

internal suspend fun walkSpur(
    spur: FlowSpur,
    reads: Map<String, StationRead>,
    offered: (String) -> Boolean,
    reader: FlowReader,
): Parents? {
    return walkForward(offered, reads, reader, spur.stations, walkParentsAt(reads, spur.from))
}
