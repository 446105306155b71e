package com.dratetor.gen2.ui.crud

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** After a short grace period, collapse the picker unless focus moved back into it. */
internal suspend fun closeIfNotFocused(
    focused: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    typing: MutableState<String?>
) {
    // The 200 ms wait lets focus come back first; collapsing also discards any typed text.
    delay(200)
    if (!focused.value) { expanded.value = false; typing.value = null }
}
