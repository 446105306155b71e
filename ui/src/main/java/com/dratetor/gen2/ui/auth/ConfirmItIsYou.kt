/*
 * Renders a two-stage confirmation step: until a send succeeds it offers only a button to email a
 * code, and once the server replies it shows that reply with a code field, confirm and resend
 * buttons. Each server call goes through the local run helper, which clears the last error, marks
 * the step busy and launches the call in the composition's coroutine scope, so the buttons are
 * disabled while a call is in flight. A ServerException becomes error text shown in an alert under
 * either stage. onConfirmed runs only after confirmItIsYou returns without throwing.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * The shared confirm-it-is-you step: a code is emailed to the user's own address and
 * typed back here.
 *
 * @param why Shown before the explanation of the emailed code.
 * @param onConfirmed Called once the code is accepted.
 * @param onCancel When given, a cancel button is offered.
 */
@Composable
fun ConfirmItIsYou(
    why: String,
    onConfirmed: () -> Unit,
    onCancel: (() -> Unit)? = null,
) {
    val auth = koinInject<AuthApi>()
    val scope = rememberCoroutineScope()
    // Holds the server's reply to a send; null means no code has been sent yet, and this alone
    // picks which stage is drawn.
    val sent = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Busy is set before launching and reset in finally, whether the action returns or throws.
    // Only ServerException becomes error text, and a null message falls back to the generic
    // wording.
    fun run(action: suspend () -> Unit) {
        error.value = null
        busy.value = true
        scope.launch {
            try {
                action()
            } catch (e: ServerException) {
                error.value = e.message ?: "Something went wrong. Try again."
            } finally {
                busy.value = false
            }
        }
    }

    // Remembered on scope and auth, so recompositions reuse the same lambda for the button and its
    // shortcut. A resend replaces the stored reply and leaves any typed code in place.
    val doSend: () -> Unit = remember(scope, auth) { { run { sent.value = auth.sendConfirmCode().message } } }

    // onConfirmed is a key, so a new callback from the caller replaces the stale one. code.value
    // is read when tapped rather than captured, and trim sends " 123456 " as "123456".
    val doConfirm: () -> Unit = remember(scope, auth, onConfirmed) {
        {
            run {
                auth.confirmItIsYou(code.value.trim())
                onConfirmed()
            }
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Confirm it is you", style = MaterialTheme.typography.titleSmall)
        Text(
            "$why We will email a code to your own address. It works for ten minutes.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (sent.value == null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    modifier = Modifier.shortcut(onClick = doSend, enabled = !busy.value),
                    onClick = doSend,
                    enabled = !busy.value,
                ) { Text("Email me a code") }
                if (onCancel != null) {
                    TextButton(onClick = onCancel) { Text("Cancel") }
                }
            }
        } else {
            // orEmpty is needed because the State value cannot be smart-cast to non-null after the
            // check above.
            Text(sent.value.orEmpty(), style = MaterialTheme.typography.bodyMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // take(8) caps the input, so pasting "1234567890" keeps "12345678". The number
                // keyboard is only a hint, and letters are still accepted.
                OutlinedTextField(
                    modifier = Modifier
                        .semantics { contentDescription = "Code from your email" }
                        .shortcut(role = ShortcutRole.FIELD),
                    value = code.value,
                    onValueChange = { code.value = it.take(8) },
                    label = { Text("Code") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // The same enabled condition goes to the shortcut, so the key cannot confirm while
                // the button is off. A code of only spaces counts as blank.
                Button(
                    modifier = Modifier.shortcut(
                        onClick = doConfirm,
                        enabled = !busy.value && code.value.isNotBlank(),
                    ),
                    onClick = doConfirm,
                    enabled = !busy.value && code.value.isNotBlank(),
                ) { Text("Confirm") }
                TextButton(onClick = doSend, enabled = !busy.value) { Text("Send it again") }
                if (onCancel != null) {
                    TextButton(onClick = onCancel) { Text("Cancel") }
                }
            }
        }
        // Shown under either stage; the next run clears it before its call starts.
        if (error.value != null) Alert(error.value.orEmpty(), AlertKind.ERROR)
    }
}

/**
 * True when a failed authentication is asking for a confirmed login rather than
 * rejecting the credentials: next is "CONFIRM" or the message asks to confirm.
 */
fun needsConfirmation(error: ServerException): Boolean =
    error.next == "CONFIRM" || (error.message ?: "").contains("Confirm it is you")
