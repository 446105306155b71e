package com.dratetor.gen2.ui.menu

import com.dratetor.gen2.ui.platform.storeText
import com.dratetor.gen2.ui.platform.storedText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Menu preferences persisted through the platform's text storage, so the sidebar
 * and per-section open states are kept between sessions.
 */
object MenuPreferences {
    private const val COLLAPSED = "rpm.sidebarCollapsed"
    private const val SECTIONS = "rpm.menuSections"

    /**
     * Only the exact text "true" counts as collapsed; a missing or other value means expanded.
     */
    fun collapsed(): Boolean = storedText(COLLAPSED) == "true"
    fun setCollapsed(collapsed: Boolean) = storeText(COLLAPSED, collapsed.toString())

    /** Stored open sections; empty if nothing is stored or the stored value can't be read. */
    fun openSections(): List<String> = runCatching {
        val raw = storedText(SECTIONS) ?: "[]"
        // A stored value that is not a JSON array fails the cast and yields an empty list.
        val arr = Json.parseToJsonElement(raw) as JsonArray
        // JSON nulls are dropped, but a nested array or object throws, emptying the whole list.
        arr.mapNotNull { it.jsonPrimitive.contentOrNull }
    }.getOrDefault(emptyList())

    fun setOpenSections(open: List<String>) {
        // Written as a JSON array of strings, the format openSections reads back.
        val arr = JsonArray(open.map { JsonPrimitive(it) })
        storeText(SECTIONS, arr.toString())
    }

    /** Resets the stored menu state: sidebar expanded and no section open. */
    fun resetForSignIn() {
        setCollapsed(false)
        setOpenSections(emptyList())
    }
}
