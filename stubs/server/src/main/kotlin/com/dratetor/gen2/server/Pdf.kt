// The backend's stand-in: a plain PDF writer (PDFBox) for its reports and record files — a title,
// lines of text and tables, on as many A4 pages as they take.
package com.dratetor.gen2.server

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import java.io.ByteArrayOutputStream

class Pdf(title: String) {
    private val doc = PDDocument()
    private val plain = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    private val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
    private val margin = 48f
    private val width = PDRectangle.A4.width - 2 * margin
    private lateinit var out: PDPageContentStream
    private var y = 0f

    init {
        doc.documentInformation.title = title
        page()
        text(title, 16f, bold)
        y -= 6f
    }

    private fun page() {
        if (::out.isInitialized) out.close()
        val page = PDPage(PDRectangle.A4)
        doc.addPage(page)
        out = PDPageContentStream(doc, page)
        y = PDRectangle.A4.height - margin
    }

    /** [s] with each character the font can't write as `?`, cut to fit [room] points. */
    private fun fit(s: String, font: PDType1Font, size: Float, room: Float = width): String {
        var t = s.map { c -> if (runCatching { font.encode(c.toString()) }.isSuccess) c else '?' }.joinToString("")
        while (t.isNotEmpty() && font.getStringWidth(t) / 1000 * size > room) t = t.dropLast(1)
        return t
    }

    private fun at(x: Float, s: String, size: Float, font: PDType1Font) {
        out.beginText()
        out.setFont(font, size)
        out.newLineAtOffset(x, y)
        out.showText(s)
        out.endText()
    }

    /** One line of text. */
    fun text(s: String, size: Float = 10f, font: PDType1Font = plain) {
        if (y - size * 1.4f < margin) page()
        y -= size * 1.4f
        at(margin, fit(s, font, size), size, font)
    }

    fun heading(s: String) {
        y -= 8f
        text(s, 12f, bold)
    }

    /** A table: [weights] share the page's width; [align] is LEFT, RIGHT or CENTER per column;
     *  the rows in [strong] are set in bold (group heads and totals). */
    fun table(headers: List<String>, rows: List<List<String>>, weights: List<Float> = headers.map { 1f }, align: List<String?> = emptyList(), strong: Set<Int> = emptySet()) {
        val size = 9f
        val widths = weights.map { it / weights.sum() * width }
        fun row(cells: List<String>, font: PDType1Font) {
            if (y - size * 1.6f < margin) page()
            y -= size * 1.6f
            var x = margin
            for ((i, w) in widths.withIndex()) {
                val s = fit(cells.getOrElse(i) { "" }, font, size, w - 4f)
                val sw = font.getStringWidth(s) / 1000 * size
                val left = when (align.getOrNull(i)?.uppercase()) {
                    "RIGHT" -> x + w - 4f - sw
                    "CENTER" -> x + (w - sw) / 2
                    else -> x
                }
                at(left, s, size, font)
                x += w
            }
        }
        row(headers, bold)
        out.moveTo(margin, y - 3f)
        out.lineTo(margin + width, y - 3f)
        out.stroke()
        y -= 2f
        rows.forEachIndexed { i, r -> row(r, if (i in strong) bold else plain) }
    }

    fun bytes(): ByteArray {
        out.close()
        return ByteArrayOutputStream().also { doc.save(it); doc.close() }.toByteArray()
    }
}
