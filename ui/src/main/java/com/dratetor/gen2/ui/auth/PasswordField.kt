package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * A single-line field whose text is masked. [keyboardActions] runs on the keyboard action of
 * [keyboardOptions]; its argument performs the default action (moving focus on).
 */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    isError: Boolean = false,
    supportingText: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    keyboardActions: KeyboardActionHandler? = null,
) = OutlinedTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = modifier,
    enabled = enabled,
    label = label,
    placeholder = placeholder,
    supportingText = supportingText,
    isError = isError,
    visualTransformation = PasswordVisualTransformation(),
    keyboardOptions = keyboardOptions,
    keyboardActions = keyboardActions?.let { handler ->
        KeyboardActions { handler.onKeyboardAction { defaultKeyboardAction(keyboardOptions.imeAction) } }
    } ?: KeyboardActions.Default,
    singleLine = true,
)
