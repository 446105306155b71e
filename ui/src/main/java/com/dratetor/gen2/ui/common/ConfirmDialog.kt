/*
 * Shows a modal confirmation dialog: a Compose Dialog holding a Material surface with a title, an
 * optional body and a row with cancel and confirm buttons. The caller controls visibility through
 * open and hears the outcome through onConfirm and onDismiss. While busy is true, both callbacks
 * are blocked and the dialog's own ways of closing are turned off. A key handler on the
 * ShortcutLayer lets Enter confirm. A remembered heldOver flag, seeded from the shortcut host,
 * stops an Enter that was already down when the dialog opened from confirming until that key is
 * released. Both buttons also register through the shortcut modifier, the cancel button as
 * ShortcutAction.CANCEL.
 */
package com.dratetor.gen2.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.keys.LocalShortcutHost
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.platform.CoversPage

/**
 * A small modal asking for confirmation.
 *
 * Keyboard:
 * - `Enter` triggers the confirm action unless the confirm action is the
 *   destructive one.
 * - Supports custom labels for the confirm and dismiss buttons.
 *
 * While [busy] is true, both buttons disable and the dialog is not dismissable.
 */
@Composable
fun ConfirmDialog(
    open: Boolean,
    title: String,
    body: String? = null,
    confirmLabel: String? = "Yes",
    cancelLabel: String? = "No",
    destructive: Boolean = false,
    busy: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning before any remember call drops heldOver from composition whenever the dialog
    // closes, so each new opening seeds it again from the host.
    if (!open) return

    // Tracks an Enter press that was already held down when the dialog opened
    val host = LocalShortcutHost.current
    // Seeding from the host means an Enter still down when the dialog appears cannot confirm it;
    // when there is no host, nothing counts as held over.
    var heldOver: Boolean by remember { mutableStateOf(host?.enterHeld ?: false) }
    // busy is a remember key, so these wrappers, and the key handler keyed on guardedConfirm, are
    // rebuilt when it changes; the check inside still drops any call made while busy.
    val guardedConfirm: () -> Unit = remember(busy, onConfirm) { { if (!busy) onConfirm() } }
    val guardedCancel: () -> Unit = remember(busy, onDismiss) { { if (!busy) onDismiss() } }

    // Enter confirms unless it is held over, the action is destructive or a modifier is pressed;
    // releasing Enter clears the held-over state
    val rootKeyHandler: (KeyEvent) -> Boolean = remember(destructive, guardedConfirm) {
        { event ->
            if (event.key != Key.Enter && event.key != Key.NumPadEnter) {
                // Keys other than Enter are not consumed, so they keep propagating to other
                // handlers.
                false
            } else if (event.type == KeyEventType.KeyUp) {
                // Any Enter release clears the flag, so the next press can confirm; the release
                // event itself is not consumed.
                heldOver = false
                false
            } else {
                val withModifier =
                    event.isShiftPressed || event.isCtrlPressed || event.isAltPressed || event.isMetaPressed

                // Example: the dialog opens with Enter held, so heldOver is true. Repeated
                // KeyDowns fall through and return true, which swallows them. KeyUp then clears
                // the flag, and a fresh plain press confirms and is consumed. With destructive set
                // or Shift held, the press is not consumed once heldOver is false.
                if (event.type == KeyEventType.KeyDown && !heldOver && !destructive && !withModifier) {
                    guardedConfirm()
                    true
                } else {
                    // Enter is consumed here only while it is held over, so the held press cannot
                    // trigger anything further up.
                    heldOver
                }
            }
        }
    }

    // Back press and outside clicks do not dismiss while busy
    Dialog(
        onDismissRequest = guardedCancel,
        properties = DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = !busy,
        ),
    ) {
        CoversPage()

        // onKeyEvent runs as the event bubbles up, so rootKeyHandler only sees Enter events that
        // the focused content below did not consume.
        ShortcutLayer(modifier = Modifier.onKeyEvent(rootKeyHandler)) {
            Surface(
                modifier = Modifier.widthIn(min = 280.dp, max = 444.dp),
                shape = AlertDialogDefaults.shape,
                color = AlertDialogDefaults.containerColor,
                tonalElevation = AlertDialogDefaults.TonalElevation,
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        title,
                        style = MaterialTheme.typography.headlineSmall,
                    )

                    // A null or empty body adds no child, so spacedBy leaves no extra gap between
                    // the title and the buttons.
                    if (!body.isNullOrEmpty()) {
                        Text(
                            body,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This calls onDismiss directly; it is enabled = !busy on both the button
                        // and its shortcut that keeps it from firing while busy.
                        TextButton(
                            onClick = onDismiss,
                            enabled = !busy,
                            modifier = Modifier
                                .shortcut(
                                    onClick = onDismiss,
                                    enabled = !busy,
                                    action = ShortcutAction.CANCEL,
                                ),
                        ) {
                            // A null label leaves an empty button rather than hiding it.
                            Text(cancelLabel ?: "")
                        }
                        // destructive switches the confirm button to the theme's error colors; it
                        // also turns off Enter-to-confirm in rootKeyHandler.
                        val buttonColors = if (destructive)
                            ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error,
                                contentColor = MaterialTheme.colorScheme.onError,
                            )
                        else
                            ButtonDefaults.buttonColors()
                        Button(
                            onClick = guardedConfirm,
                            enabled = !busy,
                            colors = buttonColors,
                            modifier = Modifier
                                .shortcut(onClick = guardedConfirm, enabled = !busy),
                        ) {
                            Text(confirmLabel ?: "")
                        }
                    }
                }
            }
        }
    }
}
