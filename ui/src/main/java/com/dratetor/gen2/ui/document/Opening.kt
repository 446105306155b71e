/*
 * Tracks opening a document: still reading, ready with its pages, or failed.
 */
package com.dratetor.gen2.ui.document

sealed interface Opening {
    data object Reading : Opening
    class Ready(val pages: PdfPages) : Opening
    class Failed(val why: String) : Opening
}
