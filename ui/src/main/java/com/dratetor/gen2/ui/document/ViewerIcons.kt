/*
 * Collects the Material icon vectors for the PDF viewer's toolbar in one object, so each is
 * resolved once, when the object is first used.
 */
package com.dratetor.gen2.ui.document

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut

/** The PDF viewer's toolbar icons. */
object ViewerIcons {
    val zoomOut = Icons.Filled.ZoomOut
    val zoomIn = Icons.Filled.ZoomIn
    /**
     * This is the auto-mirrored variant, so in right-to-left layouts the arrow is drawn flipped.
     */
    val rotate = Icons.AutoMirrored.Filled.RotateRight
    val print = Icons.Filled.Print
    val share = Icons.Filled.Share
    val download = Icons.Filled.Download
    val close = Icons.Filled.Close
}
