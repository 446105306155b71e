package com.dratetor.gen2.ui.document

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException

/** Reads [bytes] as a PDF for the viewer; bytes that are not a readable PDF throw [PdfUnreadable]. */
suspend fun openPdf(bytes: ByteArray): PdfPages = withContext(Dispatchers.IO) {
    try {
        PdfBoxPages(Loader.loadPDF(bytes))
    } catch (_: InvalidPasswordException) {
        throw PdfUnreadable("This PDF is locked with a password, so it cannot be shown here.")
    } catch (_: IOException) {
        throw PdfUnreadable("This file is not a PDF that can be shown.")
    }
}
