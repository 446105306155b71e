/*
 * Seven sealed cases, so an exhaustive when over MdBlock must handle each; Rule carries no data
 * and is a single object, while every other case is a data class compared by its fields.
 */
package com.dratetor.gen2.ui.assistant

/** One block of the assistant's markdown, as [parseMarkdown] reads it. */
internal sealed interface MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock
    data class Paragraph(val text: String) : MdBlock
    data class Bullets(val items: List<String>, val ordered: Boolean, val start: Int) : MdBlock
    data class Quote(val text: String) : MdBlock
    data class Code(val lang: String, val text: String) : MdBlock
    data class Table(val header: List<String>, val rows: List<List<String>>) : MdBlock
    data object Rule : MdBlock
}
