/*
 * Exposes a CompositeFormController's nextLineKey as a zero-argument function returning Int.
 */
package com.dratetor.gen2.ui.components

import com.dratetor.gen2.ui.composite.CompositeFormController

private class NextLineKeyRefA(receiver: CompositeFormController) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, CompositeFormController::class.java, "nextLineKey", "nextLineKey()I", 0), kotlin.jvm.functions.Function0<kotlin.Int> {
    /**
     * Each call goes to the receiver bound at construction, cast back to its controller type.
     */
    override fun invoke(): kotlin.Int = (this.receiver as CompositeFormController).nextLineKey()
}
