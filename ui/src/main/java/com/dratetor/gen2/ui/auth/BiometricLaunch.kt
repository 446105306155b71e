package com.dratetor.gen2.ui.auth

/**
 * Whether the biometric prompt has already been asked for in this process.
 */
object BiometricLaunch {
    /**
     * Held on an object, so it resets only when the process starts again.
     */
    var asked = false
}
