/*
 * Packages a SphereCamera's resetView as a zero-argument function value that callers can store and
 * invoke later.
 */
package com.dratetor.gen2.ui.sphere

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ResetViewReference(receiver: SphereCamera) : Function0<Unit>, FunctionReferenceImpl(0, receiver, SphereCamera::class.java, "resetView", "resetView()V", 0) {
    override fun invoke() {
        (this.receiver as SphereCamera).resetView()
    }

}
