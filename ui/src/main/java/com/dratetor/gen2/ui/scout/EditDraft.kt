/*
 * Passes each received draft to ScoutViewModel.edit, as a function object.
 */
package com.dratetor.gen2.ui.scout

private class EditDraft(private val receiver: ScoutViewModel): (Draft) -> Unit {
    override fun invoke(draft: Draft) {
        receiver.edit(draft)
    }
}
