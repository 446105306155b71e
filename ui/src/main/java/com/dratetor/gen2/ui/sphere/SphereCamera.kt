package com.dratetor.gen2.ui.sphere

/**
 * Driver handle for an active [SphereSurface]. Sends camera commands
 * (operation name plus argument) to the running scene through [send].
 */
internal class SphereCamera {
    /**
     * Null until a canvas attaches; while null, every command below is silently dropped.
     */
    internal var send: ((op: String, json: String) -> Unit)? = null

    fun reveal(ref: NodeRef) {
        send?.invoke("reveal", ref.json().toString())
    }

    fun resetView() {
        send?.invoke("reset", "")
    }

    fun zoom(factor: Double) {
        send?.invoke("zoom", factor.toString())
    }
}
