package com.dratetor.gen2.ui.common

import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

// A TextFieldState plus its input transformation, kept together so they
// survive across compositions:
//   - `state` is the single /[TextFieldState] the field edits directly.
//   - `input` /[InputTransformation]: on every committed edit it
//     reports the resulting text out.
//     Built once; reads the callback fresh each edit via rememberUpdatedState so
//     it can stay the same instance across recompositions.
class OwnedText(
    val state: TextFieldState,
    val input: InputTransformation,
)

// Creates the OwnedText once and keeps the field in sync with the outside value:
//   - The TextFieldState and the InputTransformation are created once, on the
//     first composition. The InputTransformation reports every committed edit out.
//   - Each composition, a SideEffect rewrites the field
//     only when the value was changed from outside (value differs) and then
//     places the cursor at the end.
@Composable
fun rememberOwnedText(value: String, onValue: (String) -> Unit): OwnedText {
// Always-fresh reference so the single InputTransformation can call the
// current callback without being rebuilt every composition.
    val latestOnChange by rememberUpdatedState(onValue)
    // No keys, so value seeds the state only on first composition. Later changes arrive through
    // the SideEffect below.
    val owned = remember {
        OwnedText(
            state = TextFieldState(value),
            input = InputTransformation {
                latestOnChange(asCharSequence().toString())
            }
        )
    }
// Write the outside value into the field whenever it no longer matches
// what the field is showing.
    SideEffect {
        // Rewrite only on a real mismatch. Rewriting on every composition would jump the cursor to
        // the end while the user types mid-text.
        if (!owned.state.text.contentEquals(value)){
            owned.state.setTextAndPlaceCursorAtEnd(value)
        }
    }
    return owned
}
