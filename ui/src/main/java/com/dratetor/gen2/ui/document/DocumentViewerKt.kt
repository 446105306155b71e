/*
 * Shows the viewer's current PDF, when one is open, and clears it once this host leaves
 * composition, so a later host starts with no document.
 */
@file:JvmName("DocumentViewerKt")

package com.dratetor.gen2.ui.document

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject

@Composable
fun DocumentViewerHost() {
    val viewer = koinInject<DocumentViewer>()
    val shown by viewer.shown.collectAsStateWithLifecycle()

    DisposableEffect(viewer) {
        onDispose { viewer.close() }
    }

    // With nothing open, the host composes nothing.
    val pdf = shown ?: return
    // Keying on the shown document makes PdfViewer start with fresh remembered state whenever a
    // different document is shown.
    key(pdf) {
        PdfViewer(
            pdf,
            viewer::close,
        )
    }
}
