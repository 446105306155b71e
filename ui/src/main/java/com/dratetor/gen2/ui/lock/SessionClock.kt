package com.dratetor.gen2.ui.lock

import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.platform.storedText
import com.dratetor.gen2.ui.platform.storeText

/**
 * The unlock is not forever: the gate is asked for again after
 * [TIMEOUT_MINUTES] of no activity.
 *
 * The last contact is kept both in memory and as stored text; the effective idle
 * time is measured from the later of the two.
 */
object SessionClock {
    const val TIMEOUT_MINUTES = 30
    private const val TIMEOUT_MS = TIMEOUT_MINUTES * 60_000L
    private const val KEY = "dratetor.session.lastContact"

    private var lastContact = nowMillis()

    fun touched() {
        lastContact = nowMillis()
        storeText(KEY, lastContact.toString())
    }

    /** The instant the gate is next required, whoever last acted. */
    fun expiresAt(): Long {
        // Missing or unreadable stored text counts as 0, so the in-memory time wins.
        val stored = storedText(KEY)?.toLongOrNull() ?: 0L
        return maxOf(lastContact, stored) + TIMEOUT_MS
    }

    /** Time left until the gate is required again, as a countdown like `04:12`. */
    fun formatLeft(ms: Long): String {
        // Rounds up to whole seconds and clamps at zero: 1001 ms shows 00:02, and a negative input
        // shows 00:00.
        val total = maxOf(0L, (ms + 999) / 1000)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        val mmss = "${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
        // Hours appear only when needed: 3725000 ms gives 1:02:05.
        return if (h > 0) "$h:$mmss" else mmss
    }
}
