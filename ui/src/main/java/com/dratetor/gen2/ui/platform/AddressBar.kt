package com.dratetor.gen2.ui.platform

/** An address bar whose hash can be pushed, replaced and moved through history. */
interface AddressBar {
    fun push(hash: String)

    fun replace(hash: String)

    fun back()

    fun forward()

    val hash: String

    /**
     * The listener receives the hash string; the call returns a no-argument function.
     */
    fun onChange(listener: (String) -> Unit): () -> Unit
}
