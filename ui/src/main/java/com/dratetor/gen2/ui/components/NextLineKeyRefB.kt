/*
 * Adapts a CompositeFormController's nextLineKey into a no-argument Int-returning function object.
 */
package com.dratetor.gen2.ui.components

import com.dratetor.gen2.ui.composite.CompositeFormController

private class NextLineKeyRefB(receiver: CompositeFormController) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, CompositeFormController::class.java, "nextLineKey", "nextLineKey()I", 0), kotlin.jvm.functions.Function0<kotlin.Int> {
    /**
     * Delegates every invocation to nextLineKey on the controller given as receiver.
     */
    override fun invoke(): kotlin.Int = (this.receiver as CompositeFormController).nextLineKey()
}
