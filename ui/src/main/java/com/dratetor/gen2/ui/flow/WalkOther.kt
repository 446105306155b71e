package com.dratetor.gen2.ui.flow

/**
 * Walks another spur's stations, starting from the parents at the point it leaves from.
 */
internal suspend fun walkOther(
    other: FlowSpur,
    reads: Map<String, StationRead>,
    offered: (String) -> Boolean,
    reader: FlowReader,
): Parents? {
    // Seeded by the parents where [other] leaves, not by any caller-held position.
    return walkForward(offered, reads, reader, other.stations, walkParentsAt(reads, other.from))
}
