package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.password
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.delay

private const val MAX_CHIPS = 3

/** A labelled auth/profile input field with an optional helper/error line.
 *
 *  [focus], when non-null, is attached to the inner field ‚Äî a screen that needs to
 *  drive keyboard focus passes a [FocusRequester] here instead of wrapping the
 *  field itself.
 *
 *  [onDone], when non-null, fires on the keyboard's "Done" action ‚Äî a screen's
 *  final field passes its submit lambda here. When null, the action is a plain
 *  "Next" for fields that are followed by more fields. */
@Composable
fun AccountField(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    kind: FieldKind = FieldKind.TEXT,
    required: Boolean = false,
    error: String? = null,
    helper: String? = null,
    enabled: Boolean = true,
    focus: FocusRequester? = null,
    onDone: (() -> Unit)? = null,
) {
    val secret = kind == FieldKind.PASSWORD || kind == FieldKind.NEW_PASSWORD
    // Both password kinds take the PasswordField path and get password semantics; every other
    // kind, CODE included, uses the plain text field.
    val labelText = if (required) "$label *" else label
    // Shared by both rendering paths below.
    val keyboardOptions = KeyboardOptions(
        keyboardType = kind.keyboard,
        imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next,
    )
    // One modifier chain serves both paths, so a passed requester reaches whichever field renders.
    val sizedModifier = Modifier.fillMaxWidth().let { if (focus != null) it.focusRequester(focus) else it }
    val fieldModifier = sizedModifier.semantics {
        // Expose the plain label as the accessible name of this field.
        contentDescription = "$label input"
        if (kind == FieldKind.PASSWORD || kind == FieldKind.NEW_PASSWORD) password()
    }
    // An error replaces the helper line rather than stacking with it, and isError follows only
    // error, so a helper alone never shows as an error.
    val helperText = error ?: helper

    if (secret) {
        PasswordField(
            value = value,
            onValueChange = onValue,
            modifier = fieldModifier,
            label = { Text(labelText) },
            enabled = enabled,
            isError = error != null,
            supportingText = helperText?.let { msg ->
                { Text(msg) }
            },
            keyboardOptions = keyboardOptions,
            // With no onDone the keyboard action falls back to its default (moving focus on).
            keyboardActions = KeyboardActionHandler { moveOn ->
                if (onDone != null) onDone() else moveOn()
            },
        )
    } else {
        // For CODE only digits reach onValue, so a paste of "12-34" arrives as "1234".
        OutlinedTextField(
            value = value,
            onValueChange = { typed ->
                onValue(if (kind == FieldKind.CODE) typed.filter(Char::isDigit) else typed)
            },
            modifier = fieldModifier,
            enabled = enabled,
            label = { Text(labelText) },
            supportingText = helperText?.let { msg ->
                { Text(msg) }
            },
            isError = error != null,
            singleLine = true,
            keyboardOptions = keyboardOptions,
            keyboardActions = KeyboardActions(onDone = { if (onDone != null) onDone() }),
        )
    }
}

/** Grabs keyboard focus once composition settles. A short delay: requesting focus
 *  synchronously on the very first frame lands on a target that isn't attached yet. */
@Composable
fun AutoFocus(focus: FocusRequester, key: Any? = Unit) {
    // Keyed on key: a new key cancels a pending request and starts a fresh delayed one, while the
    // default Unit runs once per entry into composition.
    LaunchedEffect(key) {
        delay(50)
        // A `FocusRequester` only works against a node that's ALREADY attached --
        // requesting focus on it before the target composes throws, even after
        // the delay. Swallow that rather than crash the composition.
        runCatching { focus.requestFocus() }
    }
}
