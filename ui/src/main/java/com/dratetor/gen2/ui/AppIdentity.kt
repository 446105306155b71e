package com.dratetor.gen2.ui

/**
 * App identity — name and stable id.
 */
object AppIdentity {
    /** Display name — the title bar, Settings, etc. */
    const val NAME = "TickTalk"

    /** Machine name — for internal naming where a DisplayName isn't right. */
    const val MACHINE_NAME = "ticktalk"

    /** Stable app id used by the OS and the installed app list. */
    const val ID = "com.example.ticktalk"

    /** Vendor / publisher name. */
    const val VENDOR = "ExampleVendor"

    /** True when the build ships a name image in place of [NAME]. */
    const val HAS_NAME_IMAGE = false
}
