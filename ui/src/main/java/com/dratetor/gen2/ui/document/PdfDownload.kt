package com.dratetor.gen2.ui.document

import com.dratetor.gen2.ui.platform.saveFile

/**
 * Saves the shown document as a PDF file named after it.
 *
 * Returns no message for the viewer.
 */
suspend fun saveDownload(document: ShownPdf): String? {
    saveFile(pdfFileName(document.name), "application/pdf", document.bytes)
    // Nothing is shown after saving; anything the save throws reaches the caller.
    return null
}
