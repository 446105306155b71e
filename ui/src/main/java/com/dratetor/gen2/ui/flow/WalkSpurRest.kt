package com.dratetor.gen2.ui.flow

/**
 * Walks the spur's stations after [at], starting from [own].
 */
internal suspend fun walkSpurRest(
    spur: FlowSpur,
    at: FlowPosition,
    own: Parents.Rows,
    offered: (String) -> Boolean,
    reads: Map<String, StationRead>,
    reader: FlowReader,
): Parents? {
    // Drops the station at [at] too, so index 2 resumes at station 3.
    return walkForward(offered, reads, reader, spur.stations.drop(at.index + 1), own)
}
