/*
 * Maps a list index to contentType applied to that item; an index outside the list throws.
 */
package com.dratetor.gen2.ui.assistant

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
