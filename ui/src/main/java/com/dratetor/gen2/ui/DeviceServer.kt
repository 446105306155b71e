package com.dratetor.gen2.ui

import com.dratetor.gen2.ui.platform.storeText
import com.dratetor.gen2.ui.platform.storedText

/**
 * Device-side [ServerSetting] — persists a user-set address in text storage (used only
 * when the build offers the setting).
 */
object DeviceServer : ServerSetting {
    override var built: String = BUILD_SERVER

    /** Address set at launch; used when no stored address applies. */
    var launchOverride: String? = null

    override var offered = false

    /**
     * A stored address counts only while the setting is offered; otherwise the launch override
     * applies, and then the built-in default.
     */
    override val address: String
        get() = ((if (offered) storedText(KEY) else null) ?: launchOverride)
            ?.let(::normalised)
            ?: built

    override fun set(address: String?) {
        // A blank entry is stored as null rather than as an empty address.
        storeText(KEY, address?.trim()?.takeIf { it.isNotEmpty() }?.let(::normalised))
    }

    /** Settings form → a loadable home: https assumed, trailing "/" appended. */
    fun normalised(address: String): String {
        val url = address.trim().let { if ("://" in it) it else "https://$it" }
        return if (url.endsWith("/")) url else "$url/"
    }

    private const val KEY = "botl.server"
}
