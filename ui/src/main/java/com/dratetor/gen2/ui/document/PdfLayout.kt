package com.dratetor.gen2.ui.document

import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.text.Regex

internal val ZOOM_STEPS = listOf(0.25f, 0.33f, 0.50f, 0.67f, 0.75f, 0.80f, 0.90f, 1.00f,
    1.10f, 1.25f, 1.50f, 1.75f, 2.00f, 2.50f, 3.00f, 4.00f)
internal val MIN_ZOOM = ZOOM_STEPS.first()
internal val MAX_ZOOM = ZOOM_STEPS.last()

/** Margin between a page edge and the viewport. */
internal const val PAGE_MARGIN = 16f

/** Cap on the pixel count of a decoded page bitmap. */
internal const val MAX_DRAWN_PIXELS = 8_200_000

/**
 * A zoom within 0.005 of a step counts as that step: zoomIn(0.499f) gives 0.67, not 0.50.
 */
internal fun zoomIn(zoom: Float) =
    ZOOM_STEPS.firstOrNull { it > zoom + 0.005f } ?: MAX_ZOOM

internal fun zoomOut(zoom: Float) =
    ZOOM_STEPS.lastOrNull { it < zoom - 0.005f } ?: MIN_ZOOM

internal fun zoomLabel(zoom: Float) = "${(zoom * 100).roundToInt()}%"

/** A page's size after [turns] quarter turns; odd turns swap width and
 *  height. */
internal fun PageSize.turned(turns: Int): PageSize =
    if (turns % 2 == 0) this else PageSize(height, width)

/** The zoom that fits the widest page into the viewport, at least [MIN_ZOOM]
 *  and capped at actual size (1.0f) — a small page in a large window must not
 *  be stretched. */
internal fun fittingZoom(pages: List<PageSize>, viewport: Float, turns: Int): Float {
    val widest = pages.maxOfOrNull { it.turned(turns).width }
    if (widest == null || widest <= 0f) return 1f
    // Minus the page margins on both sides.
    val available = viewport - PAGE_MARGIN * 2
    // Viewport 800, widest page 612: 768 / 612 ≈ 1.25, capped to 1.0. A viewport under 32 gives a
    // negative width, so MIN_ZOOM.
    return (available / widest).coerceIn(MIN_ZOOM, 1f)
}

/** Pixel width to draw at: the page's own point size times zoom and display
 *  density, capped so a huge page can't blow the heap. The stored zoom stays
 *  the logical scale; this only governs the decoded bitmap. */
internal fun drawnWidth(page: PageSize, zoom: Float, density: Float): Int {
    if (page.width <= 0f || page.height <= 0f) return 1
    val wanted = page.width * zoom * density
    // The widest width whose page area stays within MAX_DRAWN_PIXELS.
    val most = sqrt(MAX_DRAWN_PIXELS * page.width / page.height)
    return minOf(wanted, most).roundToInt().coerceAtLeast(1)
}

/** True when [name]/[type] identify a PDF: the MIME type decides, unless it is
 *  missing or generic, then the extension does. */
internal fun isPdf(name: String, type: String): Boolean {
    // Parameters after ';' such as charset are dropped, and the comparison ignores case.
    val mime = type.substringBefore(';').trim().lowercase()
    if (mime == "application/pdf") return true
    return (mime.isEmpty() || mime == "application/octet-stream") &&
        name.trim().lowercase().endsWith(".pdf")
}

/** A display title for a PDF: its name without the extension. */
internal fun documentTitle(name: String): String {
    val trimmed = name.trim()
    val base = if (trimmed.lowercase().endsWith(".pdf")) trimmed.dropLast(4) else trimmed
    // A bare ".pdf" or a blank name leaves nothing, so the fallback title is used.
    return base.trim().ifEmpty { "Document" }
}

/** A safe local file name for a saved copy: path separators and characters
 *  illegal in file names become underscores; always ending in `.pdf`. */
internal fun pdfFileName(name: String): String {
    // Leading and trailing dots are stripped after replacement.
    val safe = name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_").trim().trim('.')
    val base = safe.ifEmpty { "document" }
    return if (base.lowercase().endsWith(".pdf")) base else "$base.pdf"
}
