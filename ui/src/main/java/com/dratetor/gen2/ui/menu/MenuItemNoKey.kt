package com.dratetor.gen2.ui.menu

/** Ключ элемента списка по умолчанию: ключа нет. */
object MenuItemNoKey : (Any?) -> Nothing? {
    /**
     * Always returns null, so no item gets a key of its own.
     */
    override fun invoke(item: Any?): Nothing? = null
}
