/*
 * Shows a text popup while the pointer hovers over the given content. A pointer-input handler sets
 * a remembered `shown` flag, and recomposition on that flag adds or removes a Popup placed by
 * BelowAnchor. The flag lives only in this composable, so each Tooltip instance tracks its own
 * hover state.
 */
package com.dratetor.gen2.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup

import com.dratetor.gen2.ui.platform.CoversPage

/** 提示框: 指標移入時在內容下方顯示文字, 移出或按下時隱藏. */
@Composable
fun Tooltip(text: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    var shown by remember { mutableStateOf(false) }
    // The handler is remembered and keyed with Unit in pointerInput, so one coroutine runs this
    // loop for the Box's lifetime instead of restarting on each recomposition.
    val hover = remember {
        PointerInputEventHandler { awaitPointerEventScope {
            while (true) {
                val ev = awaitPointerEvent()
                // Press clears the flag, so clicking the content hides the tooltip while the
                // pointer is still over it; Move and other event types leave the flag unchanged.
                when (ev.type) { PointerEventType.Enter -> shown = true; PointerEventType.Exit, PointerEventType.Press -> shown = false; else -> {} }
            }
        } }
    }
    Box(modifier.pointerInput(Unit, hover)) {
        content()
        // DisableSelection keeps the tooltip text out of any surrounding text selection.
        if (shown) DisableSelection {
            val anchor = remember { BelowAnchor(8) }
            Popup(popupPositionProvider = anchor) {
                CoversPage()
                Surface(shape = MaterialTheme.shapes.extraSmall, color = MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.92f)) {
                    // The 300.dp width cap makes long text wrap instead of widening the popup.
                    Text(text, modifier = Modifier.widthIn(max = 300.dp).padding(horizontal = 8.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.inverseOnSurface, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
