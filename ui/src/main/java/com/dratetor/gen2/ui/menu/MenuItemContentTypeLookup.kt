package com.dratetor.gen2.ui.menu

/** Тип содержимого элемента списка по его индексу. */
class MenuItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range p1 makes List.get throw IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
