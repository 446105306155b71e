package com.dratetor.gen2.ui.composite.lines

/** One named hop to child lines, optionally scoped. */
data class LineHop(val name: String, val scoped: Boolean)
