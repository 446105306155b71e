/*
 * Walks a spur forward from the parents read where it leaves, the same result as walkSpur.
 */
package com.dratetor.gen2.ui.flow

internal suspend fun walkSpurAlt(
    spur: FlowSpur,
    reads: Map<String, StationRead>,
    offered: (String) -> Boolean,
    reader: FlowReader,
): Parents? {
    val stations = spur.stations
    val parents = walkParentsAt(reads, spur.from)
    return walkForward(offered, reads, reader, stations, parents)
}
