package com.dratetor.gen2.ui.document

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.dratetor.gen2.ui.session.DeviceHttp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer

/** [PdfPages] backed by PDFBox: renders take a lock and run on the IO
 *  dispatcher; close waits for the lock on a detached scope so it never
 *  interrupts a render. */
class PdfBoxPages(private val document: PDDocument) : PdfPages {
    override val pages: List<PageSize> = document.pages.map { page ->
        val box = page.cropBox
        // A page rotated 90 or 270 degrees shows its crop box sideways, so width and height swap;
        // floorMod keeps negative rotations like -90 working.
        if (Math.floorMod(page.rotation, 180) != 0) PageSize(box.height, box.width)
        else PageSize(box.width, box.height)
    }

    private val renderer = PDFRenderer(document)
    private val lock = Mutex()
    /**
     * Read and written only while holding lock.
     */
    private var closed = false

    override suspend fun draw(index: Int, width: Int): ImageBitmap = lock.withLock {
        // A render requested after close fails here instead of touching a closed document.
        check(!closed) { "The PDF has been closed." }
        withContext(Dispatchers.IO) {
            // scale = pixels per point; the renderer adds the page rotation itself.
            val scale = width / pages[index].width
            val image = renderer.renderImage(index, scale, ImageType.RGB)
            image.toComposeImageBitmap()
        }
    }

    override fun close() {
        // Returns at once; the document closes only after any in-flight render releases the lock.
        DeviceHttp.scope.launch {
            lock.withLock {
                closed = true
                runCatching { document.close() }
            }
        }
    }
}
