package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import qrcode.raw.ErrorCorrectionLevel
import qrcode.raw.QRCodeProcessor

/** Quiet-zone width in modules. */
const val QR_QUIET = 4

/**
 * The QR module matrix for [text], encoded with medium error correction.
 * Each row holds `true` for dark modules.
 */
fun qrModules(text: String): List<BooleanArray> =
    QRCodeProcessor(text, ErrorCorrectionLevel.MEDIUM).encode().map { row ->
        BooleanArray(row.size) { col -> row[col].dark }
    }

/**
 * A QR code drawn on a fixed white square, with an accessible label.
 */
@Composable
fun QrCode(text: String, label: String, size: Dp = 200.dp) {
    // Keyed on text, so encoding reruns only when the text changes.
    val modules = remember(text) { qrModules(text) }
    Canvas(
        Modifier
            .size(size)
            .background(Color.White)
            .semantics {
                contentDescription = label
                role = Role.Image
            },
    ) {
        // Grid side counts the quiet zone on both edges, so a 25-module code spans 33 cells.
        val cells = modules.size + QR_QUIET * 2
        // Width alone sets the cell size because the canvas is sized square.
        val cell = this.size.width / cells
        // Slightly larger than a cell so adjacent modules overlap.
        val dot = Size(cell + 0.5f, cell + 0.5f)
        modules.forEachIndexed { y, row ->
            row.forEachIndexed { x, isDark ->
                if (isDark) {
                    // Only dark modules are drawn, since the white background already supplies the
                    // light ones and the margin. Shifting by QR_QUIET keeps that margin around the
                    // code.
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset((x + QR_QUIET) * cell, (y + QR_QUIET) * cell),
                        size = dot,
                    )
                }
            }
        }
    }
}
