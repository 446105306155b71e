package com.dratetor.gen2.ui.document

/**
 * Thrown when a document's bytes cannot be read as a PDF.
 */
class PdfUnreadable(message: String) : Exception(message)
