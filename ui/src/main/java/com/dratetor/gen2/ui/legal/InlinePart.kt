package com.dratetor.gen2.ui.legal

/**
 * A fragment of running text supporting just enough markup for legal
 * copy: bold spans, internal cross-references to other documents, and
 * external links. Anything else is plain text.
 */
sealed interface InlinePart {
    data class Plain(val text: String) : InlinePart

    /**
     * Bold wraps a list of parts rather than a string, so a bold span can hold links,
     * cross-references or further bold parts.
     */
    data class Bold(val parts: List<InlinePart>) : InlinePart

    /** Cross-reference to another [LegalDocument] by id. */
    data class Document(val id: String, val label: String?) : InlinePart

    /** An external link with its display text. */
    data class External(val text: String, val url: String) : InlinePart

    /** Marker for the contact e-mail address. */
    data object Email : InlinePart
}
