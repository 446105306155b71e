/*
 * Holds the shell's chrome icons as ImageVector values, each built once, on first use of the
 * object, by passing a name and a block of SVG path strings to lucide; icons with several strokes
 * call path once per stroke.
 */
package com.dratetor.gen2.ui.menu

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Shell chrome icons, drawn from Lucide SVG paths.
 */
internal object ShellIcons {
    val burger: ImageVector = lucide("burger") {
        path("M4 6h16M4 12h16M4 18h16")
    }

    val home: ImageVector = lucide("home") {
        path("M3 11l9-8 9 8M5 10v10h5v-6h4v6h5V10")
    }

    val chevronDown: ImageVector = lucide("down") {
        path("M6 9l6 6 6-6")
    }

    val chevronUp: ImageVector = lucide("up") {
        path("M6 15l6-6 6 6")
    }

    /**
     * Plus repeats minus's horizontal stroke and adds one vertical stroke, so the two icons differ
     * only by that line.
     */
    val plus: ImageVector = lucide("plus") {
        path("M5 12h14M12 5v14")
    }

    val minus: ImageVector = lucide("minus") {
        path("M5 12h14")
    }

    /** Lucide `undo-2`. */
    val undo: ImageVector = lucide("undo") {
        path("M9 7H15a4 4 0 0 1 0 8H7")
        path("M10 4L7 7L10 10")
    }

    val lock: ImageVector = lucide("lock") {
        path("M5 11h14a2 2 0 0 1 2 2v7a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-7a2 2 0 0 1 2-2z")
        path("M7 11V7a5 5 0 0 1 10 0v4")
    }
}
