package com.dratetor.gen2.ui.menu

/** Тип содержимого элемента списка по его индексу. */
class MenuItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index makes List.get throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
