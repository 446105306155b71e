package com.dratetor.gen2.ui.menu

/** Ключ элемента списка по его индексу. */
class MenuItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items, or List.get throws.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
