package com.dratetor.gen2.ui.document

/**
 * Hands the shown document to the system print path and returns the message,
 * if any, to show the viewer.
 */
suspend fun printDocument(document: ShownPdf) = printPdf(document.name, document.bytes)
