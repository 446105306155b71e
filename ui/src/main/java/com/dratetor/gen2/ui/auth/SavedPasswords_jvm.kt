package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.session.DesktopSealed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Сховище на диску. Запис у сховище — синхронний виклик. */
private val remembered by lazy { DesktopSealed("signin.bin") }

val rememberOffered: Boolean = true

/** Повертає null, якщо нічого не збережено або збережене не розбирається. */
suspend fun savedPassword(): SavedPassword? = withContext(Dispatchers.IO) {
    remembered.read()?.let { blob ->
        runCatching { Json.decodeFromString(SavedPassword.serializer(), blob) }.getOrNull()
    }
}

fun offerToSavePassword(email: String, password: String) {
    // Errors from encoding or the synchronous disk write are swallowed; callers never learn saving
    // failed.
    runCatching {
        remembered.write(Json.encodeToString(SavedPassword.serializer(), SavedPassword(email, password)))
    }
}

fun forgetSavedPassword() {
    // Failures here are ignored too, so a stale entry may remain.
    runCatching { remembered.write(null) }
}
