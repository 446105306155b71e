package com.dratetor.gen2.ui.document

/**
 * Hands the shown document to the system share path and returns the message,
 * if any, to show the viewer.
 */
suspend fun shareDocument(document: ShownPdf) = sharePdf(document.name, document.bytes)
