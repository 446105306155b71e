package com.dratetor.gen2.ui.session

import java.io.File

/** Where the desktop keeps its files, per OS convention. */
object DesktopFolders {

    /** The data folder, “…/ticktalk” under the platform's per-user area. */
    val data: File by lazy {
        // Lowercased so "Windows …" and "Mac OS X" match the checks below; any other name is
        // treated as Unix-like.
        val os = System.getProperty("os.name").lowercase()
        val home = System.getProperty("user.home")
        when {
            os.contains("win") -> {
                val local = System.getenv("LOCALAPPDATA") ?: "$home\\AppData\\Local"
                File(local, "ticktalk")
            }
            os.contains("mac") -> File(home, "Library/Application Support/ticktalk")
            else -> {
                // A blank XDG_DATA_HOME counts as unset and falls back to ~/.local/share.
                val xdg = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
                    ?: "$home/.local/share"
                File(xdg, "ticktalk")
            }
        }
    }
}
