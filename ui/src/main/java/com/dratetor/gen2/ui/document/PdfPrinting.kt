package com.dratetor.gen2.ui.document

import java.awt.GraphicsEnvironment
import java.awt.print.PrinterJob
import javax.print.PrintServiceLookup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.printing.PDFPageable

/**
 * Prints the PDF through the system print dialog. Returns a message for the viewer when there is no
 * printer or no screen to show the dialog on, and null otherwise.
 */
suspend fun printPdf(name: String, bytes: ByteArray): String? = withContext(Dispatchers.IO) {
    if (PrintServiceLookup.lookupPrintServices(null, null).isEmpty()) {
        return@withContext "No printer is set up on this computer. Download the PDF to print it elsewhere."
    }
    if (GraphicsEnvironment.isHeadless()) return@withContext "Printing needs a screen for the print dialog."
    Loader.loadPDF(bytes).use { document ->
        val job = PrinterJob.getPrinterJob()
        job.jobName = documentTitle(name)
        job.setPageable(PDFPageable(document))
        // A cancelled dialog prints nothing and says nothing.
        if (job.printDialog()) job.print()
    }
    null
}
