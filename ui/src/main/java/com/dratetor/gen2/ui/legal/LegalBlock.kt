/*
 * Defines the closed set of block kinds that legal document content is made from; every block
 * holds plain strings, not parsed inline parts.
 */
package com.dratetor.gen2.ui.legal

/**
 * One renderable block of legal document content.
 */
sealed interface LegalBlock {
    data class Paragraph(val text: String) : LegalBlock

    data class Heading(val text: String) : LegalBlock

    data class Bullets(val items: List<String>) : LegalBlock

    /**
     * Same shape as Bullets; only the type tells the two list kinds apart.
     */
    data class Steps(val items: List<String>) : LegalBlock

    data class Table(val head: List<String>, val rows: List<List<String>>) : LegalBlock

    data class Note(val text: String) : LegalBlock
}
