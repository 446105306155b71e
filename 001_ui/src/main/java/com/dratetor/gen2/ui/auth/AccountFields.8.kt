package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.dratetor.gen2.ui.theme.localAppTheme

// This part of the file holds the anchored choice popup helpers, the chip label
// and the terms agreement semantics. It relies on these members declared elsewhere in the class:
//   private fun readWidth(width: MutableIntState): Int
//   private fun writeWidth(width: MutableIntState, value: Int)
//   private fun readHeight(height: MutableIntState): Int
//   private fun writeHeight(height: MutableIntState, value: Int)

// Records the measured anchor size so the popup can match its width and sit below it.
private fun captureAnchorSize(
    widthState: MutableIntState,
    heightState: MutableIntState,
    coordinates: LayoutCoordinates,
) {
    // These sizes are in pixels, not dp.
    val width = coordinates.size.width
    val height = coordinates.size.height
    writeWidth(widthState, width)
    writeHeight(heightState, height)
}

private fun LazyListScope.rowItems(items: List<String>, row: @Composable (String) -> Unit) {
    items(items) { item -> row(item) }
}

@Composable
private fun ChoiceAnchorList(
    popup: @Composable () -> List<String>,
    row: @Composable (String) -> Unit,
) {
    Column {
        val items = popup()
        LazyColumn(
            modifier = Modifier
                .heightIn(max = 300.dp),
        ) { rowItems(items, row) }
    }
}

@Composable
private fun ChoiceAnchorSurface(
    density: Density,
    width: androidx.compose.runtime.MutableIntState,
    popup: @Composable () -> List<String>,
    row: @Composable (String) -> Unit,
) {
    val tokens = localAppTheme.current.tokens
    // The stored width is in pixels and is converted here so the surface matches the anchor. For
    // example, 720 px at density 2.0 gives 360.dp.
    val widthDp = with(density) { readWidth(width).toDp() }
    Surface(
        modifier = Modifier.width(widthDp),
        shape = RoundedCornerShape(8.dp),
        color = tokens.bgPaper,
        contentColor = tokens.textPrimary,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, tokens.divider),
    ) { ChoiceAnchorList(popup, row) }
}

@Composable
private fun ChoiceAnchorPopup(
    onDismiss: () -> Unit,
    height: androidx.compose.runtime.MutableIntState,
    density: Density,
    width: androidx.compose.runtime.MutableIntState,
    popup: @Composable () -> List<String>,
    row: @Composable (String) -> Unit,
) {
    // The vertical offset equals the anchor's measured height in pixels, so the popup's top edge
    // lines up with the anchor's bottom edge. For example, a 56 px tall anchor gives IntOffset(0,
    // 56).
    val popupOffset = IntOffset(0, readHeight(height))
    // A non-focusable popup leaves input focus with the anchor instead of taking it.
    Popup(offset = popupOffset, onDismissRequest = onDismiss, properties = PopupProperties(focusable = false)) {
        ChoiceAnchorSurface(density, width, popup, row)
    }
}

private fun SemanticsPropertyReceiver.chipSemantics(text: String) {
    // Screen readers announce the chip as its text plus the action, for example "Apple: remove".
    contentDescription = "$text: remove"
}

@Composable
private fun ChipText(text: String) {
    Text(text)
}

private fun SemanticsPropertyReceiver.termsSemantics() {
    contentDescription = "I agree to the Terms and Conditions"
}
