/*
 * Exposes the controller's save as a () -> Unit callback.
 */
package com.dratetor.gen2.ui.composite

class CompositeSaveSecond(private val receiver: CompositeFormController) : () -> Unit {
    override fun invoke() = receiver.save()
}
