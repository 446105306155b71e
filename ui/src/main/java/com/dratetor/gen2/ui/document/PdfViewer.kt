/*
 * Shows a PDF full screen: the bytes are opened once per document, then every page is drawn to a
 * bitmap at the current zoom and stacked in a scrolling column, with a toolbar for zoom, rotation
 * and hand-off actions. PdfViewer owns the shared state: the user's zoom, the fit-to-width zoom,
 * the quarter turns and a busy flag. Pages works out the fitting zoom for the available width,
 * writes it back through onFit, and sends pinch changes up through onZoom, so the toolbar label
 * and buttons follow the gestures. Opened pages stay open until the document changes or the viewer
 * leaves composition, and then the producer's finally block closes them.
 */
package com.dratetor.gen2.ui.document

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.crud.smallWidth
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.platform.CoversPage
import com.dratetor.gen2.ui.platform.SystemBack
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Pause before redrawing a page that already shows an image.
private const val REDRAW_DELAY_MS = 150L

@Composable
fun PdfViewer(document: ShownPdf, onClose: () -> Unit) {
    CoversPage()
    SystemBack(true, onClose)
    val notices = remember { Notices() }
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // Keyed on document, so a new document cancels the old producer, which closes its pages, and
    // restarts from Reading.
    val opening by produceState<Opening>(Opening.Reading, document) {
        value = Opening.Reading
        val pages = try {
            openPdf(document.bytes)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that leaving the screen while it is still opening does
            // not show a Failed state.
            throw cancelled
        } catch (why: Throwable) {
            val message = why.message
            // A null or blank exception message falls back to a fixed sentence, so the error view
            // never shows empty text.
            value = Opening.Failed(if (message.isNullOrBlank()) "This PDF could not be shown." else message)
            return@produceState
        }
        try {
            value = Opening.Ready(pages)
            // Suspends until cancelled so the pages stay open while shown; without it the finally
            // block would close them right after they were published.
            awaitCancellation()
        } finally {
            pages.close()
        }
    }
    // Null means follow the fitted width; any Float pins an explicit zoom chosen by the buttons or
    // a pinch.
    val zoom = remember { mutableStateOf<Float?>(null) }
    // Written by Pages through onFit after each composition, and 1 until then.
    val fit = remember { mutableFloatStateOf(1f) }
    val turns = remember { mutableIntStateOf(0) }
    // With zoom null and fit 0.8, current is 0.8; one zoom-in step starts from 0.8 and then pins
    // zoom, leaving fit mode.
    val current = zoom.value ?: fit.floatValue
    val ready = opening is Opening.Ready
    val zoomInOnce = { zoom.value = zoomIn(current) }
    val zoomOutOnce = { zoom.value = zoomOut(current) }
    val fitWidth = { zoom.value = null }
    // Cycles through 0 to 3 quarter turns, so a fourth press goes from 3 back to 0.
    val spin = { turns.intValue = (turns.intValue + 1) % 4 }
    // Drops a request while busy is true. Busy is set before launch, and UNDISPATCHED starts
    // runHandOff at once in the caller's frame, so a second click in the same frame is ignored.
    val queue = remember(scope, notices) {
        { work: suspend () -> String? ->
            if (!busy.value) {
                busy.value = true
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    runHandOff(work, notices, busy)
                }
            }
        }
    }
    val print = { queue { printDocument(document) } }
    val share = { queue { shareDocument(document) } }
    val download = { queue { saveDownload(document) } }
    // The zoom lambdas capture current and are rebuilt on each composition; as keys they make
    // onKey rebuild too, so keys always step from the latest zoom.
    val onKey = remember(ready, zoomInOnce, zoomOutOnce, onClose) {
        { event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown || event.isAltPressed) {
                false
            } else when {
                // Escape closes even while reading or after a failure; the zoom keys below need
                // the pages to be ready.
                event.key == Key.Escape -> {
                    onClose()
                    true
                }
                !ready -> false
                event.key == Key.Equals || event.key == Key.Plus || event.key == Key.NumPadAdd -> {
                    zoomInOnce()
                    true
                }
                event.key == Key.Minus || event.key == Key.NumPadSubtract -> {
                    zoomOutOnce()
                    true
                }
                else -> false
            }
        }
    }

    // A preview handler sees keys before the focused children, so the zoom keys work wherever
    // focus sits inside the viewer.
    ShortcutLayer(Modifier.fillMaxSize().onPreviewKeyEvent(onKey)) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                val narrow = maxWidth < smallWidth
                val tools = @Composable {
                    // The 0.005 margin disables the button at the limit: clamping sets current
                    // exactly to MIN_ZOOM, and current > MIN_ZOOM + 0.005 is then false.
                    ToolButton(ViewerIcons.zoomOut, "Zoom out", zoomOutOnce, enabled = ready && current > MIN_ZOOM + 0.005f)
                    // The zoom label is dropped only when the layout is narrow and also under
                    // 360dp wide.
                    if (!(narrow && maxWidth < 360.dp)) {
                        TextButton(
                            onClick = fitWidth,
                            modifier = Modifier.widthIn(min = 64.dp).shortcut(onClick = fitWidth, enabled = ready)
                                .semantics { contentDescription = "Zoom ${zoomLabel(current)}, fit to width" },
                            enabled = ready
                        ) { Text(zoomLabel(current)) }
                    }
                    ToolButton(ViewerIcons.zoomIn, "Zoom in", zoomInOnce, enabled = ready && current < MAX_ZOOM - 0.005f)
                    ToolButton(ViewerIcons.rotate, "Rotate", spin, enabled = ready)
                    // Print, share and download act on the document itself, not on the opened
                    // pages, so they work after a failed open, as the error text suggests.
                    ToolButton(ViewerIcons.print, "Print", print, enabled = !busy.value)
                    ToolButton(ViewerIcons.share, "Share", share, enabled = !busy.value)
                    ToolButton(ViewerIcons.download, "Download", download, enabled = !busy.value)
                }

                Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
                    Surface(color = MaterialTheme.colorScheme.surface) {
                        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            ToolButton(ViewerIcons.close, "Close", onClose, action = ShortcutAction.CANCEL)
                            Text(
                                text = document.name,
                                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            if (!narrow) tools()
                        }
                    }

                    // The bar shows both while opening and while a hand-off runs; otherwise a
                    // spacer keeps a gap in its place.
                    if (busy.value || opening is Opening.Reading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    else Spacer(Modifier.height(4.dp))

                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        when (val state = opening) {
                            Opening.Reading -> Unit
                            is Opening.Failed -> Unreadable(state.why, Modifier.align(Alignment.Center))
                            is Opening.Ready -> Pages(state.pages, zoom.value, turns.intValue, { fit.floatValue = it }, { zoom.value = it })
                        }
                        // Placed after the content, so notices sit on top at the bottom of the
                        // page area.
                        notices.Host(Modifier.align(Alignment.BottomCenter))
                    }

                    if (narrow) {
                        Surface(color = MaterialTheme.colorScheme.surface) {
                            Row(Modifier.fillMaxWidth().height(56.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                                tools()
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ToolButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    action: ShortcutAction? = null
) {
    // The same onClick and enabled go to the button and to the shortcut, so a disabled button's
    // shortcut is off too.
    IconButton(onClick = onClick, modifier = Modifier.shortcut(onClick = onClick, enabled = enabled, action = action), enabled = enabled) {
        Icon(icon, contentDescription = label)
    }
}

@Composable
private fun Unreadable(why: String, modifier: Modifier) {
    // Reports the message through ShownError as well as showing it in the centred text below.
    ShownError(why)
    Column(modifier.widthIn(max = 420.dp).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(why, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
        Text("Download it to open it in another app.", Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun Pages(pages: PdfPages, requested: Float?, turns: Int, onFit: (Float) -> Unit, onZoom: (Float) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Recomputed on each composition, so a change of width or rotation changes the fit at
        // once.
        val fit = fittingZoom(pages.pages, maxWidth.value, turns)
        // Publishes the fit only after composition is applied, not by writing parent state during
        // composition.
        SideEffect { onFit(fit) }
        val current = requested ?: fit
        // Latest zoom, read by gesture callbacks between recompositions.
        val zoomRef = remember { floatArrayOf(1f) }
        SideEffect { zoomRef[0] = current }
        val set = rememberUpdatedState(onZoom)
        // Clamps into range, records the value for the next gesture event, then calls the latest
        // onZoom through the updated state.
        val zoomTo = { next: Float ->
            zoomRef[0] = next.coerceIn(MIN_ZOOM, MAX_ZOOM)
            set.value(zoomRef[0])
        }
        // Pan and rotation from the gesture are ignored; only the scale factor changes the zoom.
        val transform = rememberTransformableState { factor, _, _ -> zoomTo(zoomRef[0] * factor) }
        // Widest page after rotation, times zoom, plus 32 for margins: a 600-wide page at 1.5
        // gives 932.
        val worstWidth = (pages.pages.maxOfOrNull { it.turned(turns).width } ?: 0f) * current + 32f
        // At least the viewport width, so small pages stay centred; wider pages make the stage
        // wider and scroll sideways.
        val stage = maxOf(maxWidth, worstWidth.dp)
        val gesture = remember(zoomTo, zoomRef) { pagesZoomHandler(zoomTo, zoomRef) }

        Box(
            Modifier.fillMaxSize()
                .pointerInput(Unit, gesture)
                .transformable(state = transform, canPan = { false })
                .horizontalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart
        ) {
            LazyColumn(
                Modifier.width(stage).fillMaxHeight(),
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                items(pages.pages.size) { index -> Page(pages, index, current, turns) }
            }
        }
    }
}

@Composable
private fun Page(pages: PdfPages, index: Int, zoom: Float, turns: Int) {
    // The unrotated size sets the image; the turned size below sets the page box.
    val size = pages.pages[index]
    val shown = size.turned(turns)
    val scale = LocalDensity.current.density
    val physical = drawnWidth(size, zoom, scale)
    // Remembered per pages object, so a new document drops the old bitmap and failure flag.
    val bitmap = remember(pages) { mutableStateOf<ImageBitmap?>(null) }
    val failed = remember(pages) { mutableStateOf(false) }
    // Restarts whenever the pixel width changes, cancelling any draw still running for the old
    // width.
    LaunchedEffect(pages, physical) {
        // The first draw starts at once; later ones wait, and as each zoom step restarts the
        // effect, a pinch redraws only after the width has held still for 150 ms.
        if (bitmap.value != null) delay(REDRAW_DELAY_MS)
        try {
            bitmap.value = pages.draw(index, physical)
            failed.value = false
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            // A failure shows the error only when no earlier bitmap exists; otherwise the older
            // image stays on screen.
            failed.value = bitmap.value == null
        }
    }

    Box(
        Modifier.size(width = (shown.width * zoom).dp, height = (shown.height * zoom).dp)
            .shadow(2.dp).background(Color.White)
            .semantics { contentDescription = "Page ${index + 1} of ${pages.pages.size}" },
        contentAlignment = Alignment.Center
    ) {
        val image = bitmap.value
        if (image != null) {
            Image(
                image, null,
                Modifier
                    .requiredSize(width = (size.width * zoom).dp, height = (size.height * zoom).dp)
                    .rotate(90f * turns),
                contentScale = ContentScale.FillBounds
            )
        } else if (failed.value) {
            Text("Page ${index + 1} could not be drawn.", Modifier.padding(16.dp), color = Color.DarkGray)
        } else {
            CircularProgressIndicator(Modifier.size(24.dp), color = Color.Gray, strokeWidth = 2.dp)
        }
    }
}
