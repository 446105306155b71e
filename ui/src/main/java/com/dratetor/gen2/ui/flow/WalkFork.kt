/*
 * Walks one fork branch, picking its start stations and parents by position.
 */
package com.dratetor.gen2.ui.flow

private suspend fun walkFork(
    b: Int,
    at: FlowPosition,
    branch: List<FlowStation>,
    own: Parents.Rows,
    forkParents: Parents?,
    offered: (String) -> Boolean,
    reads: Map<String, StationRead>,
    reader: FlowReader,
): Parents? {
    // Branch at.branch resumes after at.index from own, so index 2 starts at the fourth station;
    // other branches start from forkParents.
    return if (b == at.branch) walkForward(offered, reads, reader, branch.drop(at.index + 1), own)
    else walkForward(offered, reads, reader, branch, forkParents)
}
