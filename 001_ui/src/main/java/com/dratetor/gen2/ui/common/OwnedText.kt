package com.dratetor.gen2.ui.common

import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldState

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
