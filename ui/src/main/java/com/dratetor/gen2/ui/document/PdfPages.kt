package com.dratetor.gen2.ui.document

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Random-access page rendering, independent of the PDF library backing it.
 */
interface PdfPages {
    /** Page sizes in points, each with its own aspect ratio. */
    val pages: List<PageSize>

    /** Renders the page at [index] (0-based), rotation applied, at [width]
     *  decoded pixels. */
    suspend fun draw(index: Int, width: Int): ImageBitmap

    /** Releases the document once no render is in flight. */
    fun close()
}
