/*
 * Walks a branch's stations forward, starting from the given end parents.
 */
package com.dratetor.gen2.ui.flow

internal suspend fun walkBranch(
    branch: List<FlowStation>,
    end: Parents,
    offered: (String) -> Boolean,
    reads: Map<String, StationRead>,
    reader: FlowReader,
): Parents? {
    return walkForward(offered, reads, reader, branch, end)
}
