package com.dratetor.gen2.ui.menu

/** Ключ элемента списка по его индексу. */
class MenuItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items, or List.get throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
