package com.dratetor.gen2.ui.assistant

/**
 * Maps every item to null, whatever its value.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
