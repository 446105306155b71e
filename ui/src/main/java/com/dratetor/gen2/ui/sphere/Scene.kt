package com.dratetor.gen2.ui.sphere

import org.cef.browser.CefBrowser

/**
 * Мост к JS. Команды до готовности ПОПОЛНЯЮТ «желаемое состояние»,
 * а на готовности ([ready]) выкатываются все разом.
 * Дубли отбрасываются по совпадению аргумента.
 */
internal class Scene {
    var browser: CefBrowser? = null
    private var built = false
    /**
     * One entry per method: a newer argument replaces the old one but keeps its position.
     */
    private val wanted = LinkedHashMap<String, String>()

    fun want(method: String, arg: String) {
        if (wanted[method] == arg) return
        wanted[method] = arg
        if (built) call(method, arg)
    }

    fun ready() {
        built = true
        wanted.forEach { (method, arg) -> call(method, arg) }
    }

    fun call(method: String, arg: String) {
        // Direct calls before ready, or without a browser, are dropped rather than queued.
        if (!built) return
        val b = browser ?: return
        run(b, "botlCall", quoted(method), quoted(arg))
    }
}
