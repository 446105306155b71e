/*
 * A function that returns null for any item, whatever the input.
 */
package com.dratetor.gen2.ui.assistant

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
