/*
 * Gives the history row's icon names Material default icons; each property is a getter, so every
 * read returns Icons.Default's vector afresh rather than storing its own copy.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.ui.graphics.vector.ImageVector

/** The history row's icons, taken from the Material set. */
internal object Entypo {
    val DotsThreeVertical: ImageVector get() = Icons.Default.MoreVert
    val Pencil: ImageVector get() = Icons.Default.Edit
    val Trash: ImageVector get() = Icons.Default.Delete
}
