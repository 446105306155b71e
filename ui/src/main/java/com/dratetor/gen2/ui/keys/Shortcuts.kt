/*
 * Lets controls in a layered UI be reached from the keyboard, and only where the platform offers
 * keyboard shortcuts. A host created by rememberShortcutHost must be provided through
 * LocalShortcutHost. Each ShortcutLayer below it pushes itself onto the host, grabs focus while it
 * is the top layer, and routes key events through its preview and focus handlers. Controls join
 * the nearest layer through Modifier.shortcut, which records each control's role, flags and
 * on-screen bounds and bumps the layer whenever they change. Once changes stop for SETTLE_MS, the
 * layer is passed to fixAfterDelay, and any digit slot it then holds for a control is drawn as a
 * badge.
 */
package com.dratetor.gen2.ui.keys

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dratetor.gen2.ui.platform.keyboardShortcutsOffered
import com.dratetor.gen2.ui.platform.onEnterReleased
import com.dratetor.gen2.ui.platform.reclaimKeyboard

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/** Number of digit slots a layer can hand out. */
private const val SLOTS = 20

/** How long navigation must settle on one screen before its tiles get digits. */
private const val SETTLE_MS = 1000L

/** Grace period after typing. */
private const val TYPING_GRACE_MS = 600L

/** Delay before the top layer takes focus back when it has none. */
private const val FOCUS_RETURN_MS = 150L

/**
 * Null means no host was provided; ShortcutLayer then falls back to a plain selection box with no
 * key handling.
 */
val LocalShortcutHost = staticCompositionLocalOf<ShortcutHost?> { null }
/**
 * Provided only by a ShortcutLayer that has a host, so shortcut, typedIn and ShortcutPager do
 * nothing outside one.
 */
internal val LocalShortcutLayer = staticCompositionLocalOf<ShortcutLayer?> { null }

/** Orders placed controls row by row, each row left to right. */
internal fun readingOrder(controls: List<ShortcutControl>): List<ShortcutControl> {
    val rows = mutableListOf<MutableList<ShortcutControl>>()
    // Holds the vertical centre of the first control of the current row.
    var rowMidY = Float.NEGATIVE_INFINITY
    controls
        .filter { it.bounds != null }
        .sortedBy { it.bounds!!.top }
        .forEach { control ->
            val b = control.bounds!!
            // A control joins the current row when its top lies above that row's midline. Example:
            // the first control spans y 0 to 40, so the midline is 20; a control with top 15 joins
            // the row, while one with top 25 starts a new row.
            val sameRow = rows.isNotEmpty() && b.top < rowMidY
            if (sameRow) rows.last().add(control) else {
                rows.add(mutableListOf(control))
                // The midline comes only from the row's first control and is not moved by later
                // members.
                rowMidY = b.center.y
            }
        }
    // Controls without bounds were filtered out, so the result can be shorter than the input.
    return rows.flatMap { row -> row.sortedBy { it.bounds!!.left } }
}

/**
 * On the JVM both functions would take a single List parameter, so this one needs a distinct name.
 */
@JvmName("readingOrderOf")
internal fun List<ShortcutControl>.readingOrder(): List<ShortcutControl> = readingOrder(this)

/** Create the keyboard plane for a window-like root; null where keyboard shortcuts aren't offered. */
@Composable
fun rememberShortcutHost(keys: ShortcutKeys): ShortcutHost? {
    // Keyed on keys, so the platform check runs again and a new host is built only when keys
    // change.
    val host = remember(keys) {
        if (keyboardShortcutsOffered()) ShortcutHost(keys.menuKeys) else null
    }
    DisposableEffect(host) {
        // While a host exists, releasing Enter clears enterHeld; the returned stopper unregisters
        // this on dispose.
        val stop = host?.let { active -> onEnterReleased { active.enterHeld = false } }
        onDispose { stop?.invoke() }
    }
    return host
}

/** Collect shortcuts authored anywhere below and run them against the top focus layer. */
@Composable
fun ShortcutLayer(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val host = LocalShortcutHost.current
    if (host == null) {
        // No host: no focus trap or key handling, but text selection is still scoped here.
        Box(modifier, contentAlignment = Alignment.TopStart) {
            SelectionContainer { content() }
        }
        return
    }
    // One layer per host, kept across recompositions.
    val layer = remember(host) { ShortcutLayer(host) }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // hasFocus counts focus anywhere inside the layer's box, including its descendants.
    val hadFocus = remember { mutableStateOf(false) }
    // runCatching keeps a failed focus request from skipping reclaimKeyboard.
    val takeFocus = remember { { runCatching { focusRequester.requestFocus() }; reclaimKeyboard() } }
    DisposableEffect(layer) {
        // Pushed when the layer enters composition and popped with the same instance when it
        // leaves, so the host's stack follows the UI.
        host.push(layer)
        onDispose { host.pop(layer) }
    }
    LaunchedEffect(layer) {
        // collectLatest restarts the delay on every version change, so fixAfterDelay runs only
        // after SETTLE_MS without changes. Example: changes at 0, 400 and 900 ms lead to one run
        // at 1900 ms.
        snapshotFlow { layer.version }.collectLatest {
            delay(SETTLE_MS)
            fixAfterDelay(layer)
        }
    }
    val isTop = host.top === layer
    // Focus is taken again whenever the layer becomes top or its screens change.
    LaunchedEffect(isTop, layer.screens) { if (isTop) takeFocus() }
    LaunchedEffect(isTop, hadFocus.value) {
        // Keyed on hadFocus, so focus coming back cancels the pending retry.
        if (isTop && !hadFocus.value) {
            delay(FOCUS_RETURN_MS)
            takeFocus()
        }
    }
    CompositionLocalProvider(LocalShortcutLayer provides layer) {
        Box(
            modifier
                .onFocusChanged { hadFocus.value = it.hasFocus }
                .focusRequester(focusRequester)
                .focusable()
                // Runs before the focused control sees the key.
                .onPreviewKeyEvent(PreviewKeyHandler(host, layer))
                .onKeyEvent(FocusKeyHandler(host, layer, focusManager, takeFocus)),
        ) { SelectionContainer { content() } }
    }
}

/** Register [pager] with the enclosing layer for keyboard paging. */
@Composable
fun ShortcutPager(pager: Pager) {
    val layer = LocalShortcutLayer.current ?: return
    // The proxy reads the latest pager through this state, so a new pager needs no
    // re-registration.
    val current by rememberUpdatedState(pager)
    DisposableEffect(layer) {
        val proxy = Pager(
            { current.first() },
            { current.previous() },
            { current.next() },
            { current.last() },
        )
        layer.pager = proxy
        // Cleared only if no other pager has replaced this one in the meantime.
        onDispose { if (layer.pager === proxy) layer.pager = null }
    }
}

/**
 * Registers a control with the enclosing [ShortcutLayer] so it can be reached by
 * keyboard, and draws its digit badge while one is shown.
 *
 * @param onClick Invoked when the shortcut fires.
 * @param role Null registers nothing.
 * @param textEntry The control is a text field; firing the shortcut focuses it instead.
 */
fun Modifier.shortcut(
    onClick: () -> Unit = {},
    role: ShortcutRole? = ShortcutRole.BUTTON,
    required: Boolean = false,
    enabled: Boolean = true,
    action: ShortcutAction? = null,
    key: Int? = null,
    textEntry: Boolean = false,
): Modifier = composed {
    val layer = LocalShortcutLayer.current ?: return@composed this
    if (role == null) return@composed this
    val host = layer.host
    // One control object per layer, so a new layer gets a fresh registration.
    val control = remember(layer) { ShortcutControl() }
    val focusRequester = remember { FocusRequester() }
    val currentActivate = rememberUpdatedState(onClick)
    // A text field is focused when fired; any other control calls the latest onClick.
    control.activate = if (textEntry) { { runCatching { focusRequester.requestFocus() } } } else { { currentActivate.value() } }
    // Mirror composition metadata each pass; request graph invalidation only on a real change.
    SideEffect {
        // textEntry is copied below but not compared, so changing only it does not call
        // layer.changed().
        val changed = control.role != role || control.required != required || control.enabled != enabled ||
            control.action != action || control.fixedKey != key
        control.role = role; control.required = required; control.enabled = enabled
        control.action = action; control.fixedKey = key; control.textEntry = textEntry
        if (changed) layer.changed()
    }
    DisposableEffect(layer, control) {
        layer.controls.add(control)
        layer.changed()
        // Reporting the control as unfocused keeps the host from treating a removed text field as
        // still being typed in.
        onDispose { layer.controls.remove(control); host.focused(control, false); layer.changed() }
    }
    // Null while the layer has dealt this control no slot.
    val slot = layer.keys[control]
    val measurer = rememberTextMeasurer()
    val badgeColor = MaterialTheme.colorScheme.onSurface
    val badgeBackground = MaterialTheme.colorScheme.surfaceContainerHighest
    // When dealtHidden is set, only controls with an action or a fixed key still show their digit.
    val showDigit = slot != null && host.keyboard && host.top === layer &&
        (!host.dealtHidden || action != null || key != null)
    // The badge fades while the user is typing.
    val badgeAlpha = if (host.typing) 0.2f else 0.6f
    this
        .onGloballyPositioned {
            val b = it.boundsInRoot()
            // Zero-size bounds become null, which drops the control from readingOrder.
            val bounds = if (b.width > 0f && b.height > 0f) b else null
            // Only a real change bumps the layer, so layout passes that leave the control in place
            // don't restart the settle delay.
            if (bounds != control.bounds) {
                control.bounds = bounds
                layer.changed()
            }
        }
        .then(
            if (textEntry) {
                Modifier
                    .focusRequester(focusRequester)
                    .onFocusChanged { host.focused(control, it.isFocused) }
            } else Modifier,
        )
        .drawWithBadge(showDigit, slot ?: 0, badgeColor, badgeBackground, badgeAlpha, measurer)
}

/**
 * Reports focus of a text field that isn't a [shortcut] control to the host,
 * so typing into it is recognised.
 */
fun Modifier.typedIn(): Modifier = composed {
    val layer = LocalShortcutLayer.current ?: return@composed this
    val host = layer.host ?: return@composed this
    // This control is never added to layer.controls, so it never gets a slot; it only identifies
    // the field in focus reports.
    val control = remember(host) { ShortcutControl() }
    DisposableEffect(host, control) { onDispose { host.focused(control, false) } }
    onFocusChanged { host.focused(control, it.isFocused) }
}

/** Draws the digit chip for [slot] in the top-right corner; slots from ten on also get an up arrow. */
private fun Modifier.drawWithBadge(
    shown: Boolean,
    slot: Int,
    color: Color,
    chip: Color,
    alpha: Float,
    measurer: TextMeasurer,
): Modifier = if (!shown) this else this.then(
    Modifier.drawWithContent {
        drawContent()
        // Slot 0 shows "1" and slot 8 shows "9", while slot 9 shows "0". Slots 10 to 19 repeat "1"
        // through "0" with an arrow.
        val shownKey = ((slot + 1) % 10).toString()
        val textMeasure = measurer.measure(
            shownKey,
            TextStyle(fontSize = 9.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace, lineHeight = 12.sp),
        )
        val horizontalPocket = 3.dp.toPx()
        val edgeInset = 1.dp.toPx()
        val chipHeight = textMeasure.size.height.toFloat()
        // The arrow is half as wide as the chip is tall.
        val cornerIconWidth = if (slot >= 10) chipHeight * .5f else 0f
        val cornerGap = if (slot >= 10) 1.dp.toPx() else 0f
        // Example at one pixel per dp: text 6 wide and 12 tall gives 0+0+6+6 = 12 for slot 3, and
        // 6+1+6+6 = 19 for slot 12.
        val chipWidth = cornerIconWidth + cornerGap + textMeasure.size.width + horizontalPocket * 2
        // The chip is pinned to the top-right corner, edgeInset in from both edges.
        val chipTopLeft = Offset(size.width - chipWidth - edgeInset, edgeInset)
        val inkColor = color.copy(alpha = alpha)
        drawRoundRect(
            color = chip.copy(alpha = 0.9f * alpha / 0.6f),
            topLeft = chipTopLeft,
            size = Size(chipWidth, chipHeight),
            cornerRadius = CornerRadius(3.dp.toPx()),
        )
        if (slot >= 10) {
            val iconX = chipTopLeft.x + horizontalPocket
            // The arrow spans the middle 60% of the chip's height.
            val iconY = chipTopLeft.y + chipHeight * 0.2f
            val iconBottom = chipTopLeft.y + chipHeight * 0.8f
            val iconMiddle = (iconY + iconBottom) / 2
            // The outline runs from the tip at top centre down the right wing, along the shaft,
            // and back up the left wing.
            val arrow = Path().apply {
                moveTo(iconX + cornerIconWidth / 2, iconY)
                lineTo(iconX + cornerIconWidth, iconMiddle)
                lineTo(iconX + cornerIconWidth * 0.72f, iconMiddle)
                lineTo(iconX + cornerIconWidth * 0.72f, iconBottom)
                lineTo(iconX + cornerIconWidth * 0.28f, iconBottom)
                lineTo(iconX + cornerIconWidth * 0.28f, iconMiddle)
                lineTo(iconX, iconMiddle)
                close()
            }
            drawPath(arrow, inkColor, style = Stroke(width = 1.dp.toPx() * 0.8f))
        }
        // The text starts after the arrow and gap, which are both zero below slot 10.
        drawText(
            textMeasure,
            color = inkColor,
            topLeft = Offset(chipTopLeft.x + horizontalPocket + cornerIconWidth + cornerGap, chipTopLeft.y),
        )
    },
)
