package com.dratetor.gen2.ui.crud

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Ordered list of row PIDs for the current search, paged in lazily. The seed page is known up front;
 * [at] only fetches a page on a cache miss.
 */
class RowTrail(
    /** Total rows the search matched. */
    val total: Int,
    /** Absolute index of [pids]`[0]` (the seed page). */
    first: Int,
    pids: List<String>,
    private val pageSize: Int,
    /** Reads the pids for the window `(offset, limit)`. */
    private val read: suspend (offset: Int, limit: Int) -> List<String>,
) {
    /** Known pids by absolute position. */
    private val known: MutableMap<Int, String> = mutableMapOf<Int, String>().apply {
        pids.forEachIndexed { i, pid -> put(first + i, pid) }
    }
    private val loaded = mutableMapOf<Int, Deferred<Unit>>() // keyed by window offset
    private val mutex = Mutex()

    /** The row PID at absolute [position], fetching its window if needed; null when out of range. */
    suspend fun at(position: Int): String? {
        if (position !in 0 until total) return null
        known[position]?.let { return it }
        // Windows start at multiples of pageSize: with pageSize 50, position 123 reads the window
        // at offset 100.
        val offset = (position / pageSize) * pageSize
        val page = mutex.withLock {
            loaded.getOrPut(offset) {
                val job = CompletableDeferred<Unit>()
                // The read runs while the mutex is held, so each window is fetched once and
                // callers for other windows wait; the deferred is already settled when stored.
                runCatching { read(offset, pageSize).forEachIndexed { i, pid -> known[offset + i] = pid } }
                    .onSuccess { job.complete(Unit) }
                    .onFailure { job.completeExceptionally(it) }
                job
            }
        }
        // A failed page is dropped so that a later call can retry it.
        runCatching { page.await() }.onFailure { mutex.withLock { loaded.remove(offset) } }.getOrThrow()
        // Still null when the read returned fewer pids than the window holds.
        return known[position]
    }
}
