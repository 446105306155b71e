/*
 * Interface for reporting locked-state changes; onChange registers a listener and returns a
 * function.
 */
package com.dratetor.gen2.ui.platform

interface LockChannel {
    fun onChange(listener: (locked: Boolean) -> Unit): () -> Unit
    fun announce(locked: Boolean)
}
