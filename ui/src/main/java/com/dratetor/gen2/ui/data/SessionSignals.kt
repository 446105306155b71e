package com.dratetor.gen2.ui.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Session events raised from server responses:
 * - [SessionSignal.ENDED]: the server answered 401.
 * - [SessionSignal.LOCKED]: the server answered 423.
 * - [SessionSignal.UPDATE_REQUIRED]: the server answered 426.
 */
class SessionSignals {
    private val signals = MutableSharedFlow<SessionSignal>(extraBufferCapacity = 8)
    val events: SharedFlow<SessionSignal> = signals.asSharedFlow()

    fun emit(signal: SessionSignal) {
        // tryEmit never suspends, so the response path is never blocked. With no collector, or
        // eight unread signals pending, the signal is dropped.
        signals.tryEmit(signal)
    }
}
