package com.dratetor.gen2.ui.scout

import com.dratetor.gen2.ui.common.Notices

private suspend fun saveScout(
    saved: String?,
    name: String,
    draft: Draft,
    viewModel: ScoutViewModel,
    notices: Notices?,
    host: ScoutHost
) {
    // Keeps the draft under the saved target, like SAVE in the naming prompt.
    keep(viewModel, notices, saved, host, saved, name, draft.toDefinition())
}
