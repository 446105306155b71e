package com.dratetor.gen2.ui.document

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PdfViewerRulesTest {
    @Test
    fun zoomStepsStopAtTheEndsAndFitNeverStretchesAPage() {
        assertEquals(0.67f, zoomIn(0.499f))
        assertEquals(4.00f, zoomIn(4.00f))
        assertEquals(0.25f, zoomOut(0.25f))
        val a4 = PageSize(595f, 842f)
        // Fit to width never enlarges past actual size, and shrinks for a narrow view.
        assertEquals(1f, fittingZoom(listOf(a4), 2000f, 0))
        assertEquals((400f - 32f) / 595f, fittingZoom(listOf(a4), 400f, 0))
        // A quarter turn puts the page's height across the view.
        assertEquals((400f - 32f) / 842f, fittingZoom(listOf(a4), 400f, 3))
        assertEquals(MIN_ZOOM, fittingZoom(listOf(a4), 10f, 0))
        // Pixels follow zoom and density, but a huge page is drawn no bigger than the pixel cap.
        assertEquals(1800, drawnWidth(PageSize(600f, 800f), 1.5f, 2f))
        assertEquals(2864, drawnWidth(PageSize(10_000f, 10_000f), 4f, 2f))
    }

    @Test
    fun onlyPdfsAreShownAndSavedNamesAreSafe() {
        assertTrue(isPdf("report", "application/pdf; charset=binary"))
        assertTrue(isPdf("Report.PDF", "application/octet-stream"))
        assertFalse(isPdf("report.pdf", "text/csv"))
        assertEquals("a_b_.pdf", pdfFileName("a/b:"))
        assertEquals("document.pdf", pdfFileName(" .. "))
    }
}
