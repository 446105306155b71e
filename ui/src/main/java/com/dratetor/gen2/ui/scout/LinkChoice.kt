package com.dratetor.gen2.ui.scout

/** One linked-record candidate: the include [path], its [label], human [target] name, and [many]. */
data class LinkChoice(val path: String, val label: String, val target: String, val many: Boolean)
