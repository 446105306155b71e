package com.dratetor.gen2.ui.document

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the PDF currently shown in the viewer, or null when none is open.
 */
class DocumentViewer {
    /**
     * Starts as null, so nothing is shown until show is called; each show replaces the open PDF.
     */
    private val current = MutableStateFlow<ShownPdf?>(null)
    val shown = current.asStateFlow()

    fun show(name: String, bytes: ByteArray) {
        current.value = ShownPdf(name, bytes)
    }

    fun close() {
        current.value = null
    }
}
