package com.dratetor.gen2.ui.crud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dratetor.gen2.ui.data.ServerException

/**
 * Links [pid] into the many-to-many [relationship] of [parentPid], reloads [list] and counts the new link
 * in [linkedCount]. A server error goes to [error]; [busy] is cleared in any case.
 */
suspend fun linkManyToMany(
    repository: EntityRepository,
    parent: EntitySpec,
    parentPid: String,
    relationship: RelationshipSpec,
    pid: String,
    list: ListController,
    linkedCount: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        repository.link(parent, parentPid, relationship, pid)
        list.reload()
        // The link is counted only once both link and reload succeed. A ServerException from
        // reload leaves the link made but uncounted.
        linkedCount.intValue += 1
    } catch (e: ServerException) {
        error.value = e.message
    } finally {
        // This also runs when other exceptions or cancellation propagate.
        busy.value = false
    }
}
