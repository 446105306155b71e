/*
 * Maps a list index to the key computed for the item at that position.
 */
package com.dratetor.gen2.ui.assistant

class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
