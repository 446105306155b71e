package com.dratetor.gen2.ui.data

import androidx.compose.runtime.Composable

import com.dratetor.gen2.ui.common.MoreItem

/**
 * What one flat list contributes to the top bar: its menu [items], and the dialogs those
 * items open, rendered through [Dialogs].
 */
class ListTransfers(
    val items: List<MoreItem>,
    private val dialogs: @Composable () -> Unit,
) {
    /**
     * The dialogs render inside whichever composable calls this, at that point.
     */
    @Composable
    fun Dialogs() = dialogs()
}
