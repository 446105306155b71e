/*
 * Exposes SphereController's walkBack as a one-argument function value taking an Int index; invoke
 * casts the stored receiver and forwards the index.
 */
package com.dratetor.gen2.ui.sphere

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class WalkBackReference(receiver: SphereController) : Function1<Int, Unit>, FunctionReferenceImpl(1, receiver, SphereController::class.java, "walkBack", "walkBack(I)V", 0) {
    override fun invoke(index: Int) {
        (this.receiver as SphereController).walkBack(index)
    }

}
