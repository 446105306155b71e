/*
 * Exposes SphereCamera's zoom as a one-argument function value; invoke casts the stored receiver
 * and passes the Double delta straight through.
 */
package com.dratetor.gen2.ui.sphere

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ZoomReference(receiver: SphereCamera) : Function1<Double, Unit>, FunctionReferenceImpl(1, receiver, SphereCamera::class.java, "zoom", "zoom(D)V", 0) {
    override fun invoke(delta: Double) {
        (this.receiver as SphereCamera).zoom(delta)
    }

}
