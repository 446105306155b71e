package com.dratetor.gen2.ui.document

/** A PDF open in the viewer: its file [name] and its [bytes]. Compared by identity, so showing the
 *  same file again starts a fresh viewer. */
class ShownPdf(val name: String, val bytes: ByteArray)
