package com.dratetor.gen2.ui.auth

// На JVM биометрия доступна только через [TouchId], и только если его хэлпер загружен.
fun deviceBiometrics(): DeviceBiometrics? =
    when {
        // The helper is checked on every call, so this returns null until it is loaded.
        TouchId.helper != null -> TouchId
        else -> null
    }
