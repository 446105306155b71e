package com.dratetor.gen2.ui.auth

// Биометрический вход на устройстве:
//   • [keep]      — сохранить [KeptSignIn] под защитой системной биометрии.
//   • [open]      — достать сохранённое по системной биометрии.
//   • [forget]    — удалить сохранённое.
//   • [available] — есть ли на устройстве доступная биометрия.
interface DeviceBiometrics {

    /**
     * The getter builds a new BiometricWords on every read, so callers never share one instance;
     * an implementation can override it to supply its own wording.
     */
    val words: BiometricWords get() = BiometricWords()

    // есть ли на этом устройстве доступная биометрия
    fun available(): Boolean

    // e-mail, для которого сохранён вход
    fun keptEmail(): String?

    // сохранить [KeptSignIn]; false при провале/отмене
    suspend fun keep(kept: KeptSignIn): Boolean

    // открыть сохранённый вход, показав [reason]
    suspend fun open(reason: String): BiometricOutcome

    fun forget()
}
