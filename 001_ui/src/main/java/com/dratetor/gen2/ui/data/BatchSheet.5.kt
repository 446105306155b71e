package com.dratetor.gen2.ui.data

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.selectAll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.keys.typedIn

@Composable
private fun SheetCellBox(
    sheet: SheetModel,
    r: Int,
    c: Int,
    version: Int,
    width: Dp,
    onPasteRefused: (String) -> Unit,
) {
    val column = sheet.columns[c]
    val editable = sheet.editable(r, c)
    // The field's state is rebuilt only when version changes, so values changed in the model
    // elsewhere show only after a version bump. Local typing keeps the same state.
    val text = remember(version) { TextFieldState(sheet.value(r, c)) }
    val focused = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val border = MaterialTheme.colorScheme.outlineVariant
    val primary = MaterialTheme.colorScheme.primary

    // Tab/Enter/arrows: move on from this cell.
    val move: (Int, Boolean) -> Unit = remember(sheet, r, c) {
        { dc, vertical -> sheet.move(r, c, dc, vertical) }
    }

    // When this cell becomes the focus target, focus it and select its text so
    // that typing replaces it.
    val target = sheet.focusTarget
    LaunchedEffect(target) {
        // Every cell's effect runs when the target changes, but only the matching cell acts.
        // Clearing it to null re-runs all effects, which then do nothing.
        if (sheet.focusTarget == SheetCell(r, c)) {
            // requestFocus throws if the requester is not yet attached to a node, so a failure is
            // swallowed and the text is still selected.
            runCatching { focus.requestFocus() }
            text.edit { selectAll() }
            sheet.focusTarget = null
        }
    }

    // Every edit is written to the model. A multi-cell paste (tab/newline) keeps
    // this cell's text unchanged and goes to sheet.paste; a refusal is reported
    // to onPasteRefused.
    val refused by rememberUpdatedState(onPasteRefused)
    // The callback is read through rememberUpdatedState, so this transformation sees the latest
    // callback without being rebuilt.
    val input = remember(r, c, sheet) {
        InputTransformation {
            val raw = inserted(originalText.toString(), asCharSequence().toString())
            // Only line breaks inserted: drop them and move on from this cell.
            if (raw.isNotEmpty() && raw.trim('\r', '\n').isEmpty()) {
                revertAllChanges()
                sheet.move(r, c, 1)
                return@InputTransformation
            }
            if (isMultiCell(raw) || raw.contains('\t') || raw.contains('\n')) {
                revertAllChanges()
                // The edit is reverted first, so the cell keeps its old text. paste returns a
                // refusal message or null.
                sheet.paste(r, c, raw)?.let(refused)
            } else {
                val now = asCharSequence().toString()
                // Changes that leave the text equal to the model value, such as cursor moves, are
                // not written.
                if (now != sheet.value(r, c)) sheet.set(r, c, now)
            }
        }
    }

    Box(
        Modifier
            .width(width)
            .fillMaxHeight()
            .background(if (editable) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceContainer)
            .border(BorderStroke(if (focused.value) 2.dp else 0.5.dp, if (focused.value) primary else border)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Tab, Enter and the vertical arrows are handled in onPreviewKeyEvent,
        // before the text field and the focus traversal see them. Read-only
        // cells can take focus but cannot be edited.
        BasicTextField(
            state = text,
            lineLimits = TextFieldLineLimits.SingleLine,
            inputTransformation = input,
            readOnly = !editable,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            onKeyboardAction = { move(1, false) },
            textStyle = MaterialTheme.typography.bodyMedium
                .copy(color = if (editable) MaterialTheme.colorScheme.onSurface
                              else MaterialTheme.colorScheme.onSurfaceVariant),
            cursorBrush = SolidColor(primary),
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 8.dp)
                .focusRequester(focus)
                .onFocusChanged { focused.value = it.isFocused }
                .typedIn()
                .semantics(mergeDescendants = false) {
                    // r is 0-based, and the spoken row is 1-based.
                    contentDescription = "${column.label}, Zeile ${r + 1}"
                }
                .onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (e.key) {
                        Key.Tab -> move(if (e.isShiftPressed) -1 else 1, false) // shift-tab goes back
                        Key.Enter, Key.NumPadEnter -> move(if (e.isShiftPressed) -1 else 1, false)
                        Key.DirectionDown -> move(1, true)
                        Key.DirectionUp -> move(-1, true)
                        else -> return@onPreviewKeyEvent false
                    }
                    // Consuming the key stops the field from inserting a tab or newline and stops
                    // default focus traversal. Only KeyDown is handled; key-up events pass
                    // through.
                    true
                },
        )

        // ── Choice suggestions while typing ──
        if (focused.value && editable && column.choices.isNotEmpty()) {
            val current = text.text.toString()
            // An empty or blank entry matches every choice, so a focused empty cell lists the
            // first 8. A case-insensitive exact match is left out, so the menu hides once the
            // value equals a choice.
            val typed = current.trim().lowercase()
            val matches = column.choices
                .filter { it.lowercase().contains(typed) && !it.equals(current, true) }
                .take(8)
            // The popup is not focusable, so the text field keeps focus and keystrokes while it is
            // shown.
            AppMenu(
                visible = matches.isNotEmpty(),
                onDismiss = {},
                properties = PopupProperties(focusable = false),
            ) {
                matches.forEach { s ->
                    DropdownMenuItem(
                        text = { Text(s) },
                        onClick = {
                            text.edit {
                                // Programmatic edits do not go through the input transformation,
                                // so the model is set separately below.
                                replace(0, text.text.length, s)
                                placeCursorAtEnd()
                            }
                            sheet.set(r, c, s)
                        },
                    )
                }
            }
        }
    }
}
