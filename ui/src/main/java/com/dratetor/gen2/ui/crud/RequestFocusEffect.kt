/*
 * Requests focus for a FocusRequester, discarding any exception the request throws.
 */
package com.dratetor.gen2.ui.crud

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.requestFocusOnLaunch(focus: FocusRequester) {
    runCatching { focus.requestFocus() }
}
