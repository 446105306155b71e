package com.dratetor.gen2.ui.scout

import androidx.compose.runtime.MutableState

import com.dratetor.gen2.ui.common.Notices

private suspend fun deleteScout(
    viewModel: ScoutViewModel,
    host: ScoutHost,
    notices: Notices?,
    askingDelegate: MutableState<Asking?>
) {
    try {
        viewModel.delete()
        askingDelegate.value = null
        host.onDeleted()
    } catch (e: Exception) {
        // The prompt closes on failure too, and the error then shows as a notice.
        askingDelegate.value = null
        notices?.show(viewModel.messageOf(e))
    }
}
