/*
 * Wraps the controller's save as a no-argument function object.
 */
package com.dratetor.gen2.ui.composite

class CompositeSaveFirst(private val receiver: CompositeFormController) : () -> Unit {
    override fun invoke() = receiver.save()
}
