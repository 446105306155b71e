/*
 * Turns a key function taking index and item into one that needs only an index, reading each item
 * from the given list.
 */
package com.dratetor.gen2.ui.assistant

internal class TranscriptItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<ChatItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
