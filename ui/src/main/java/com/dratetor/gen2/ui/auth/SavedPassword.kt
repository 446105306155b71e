package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/** Запам'ятована пара для входу: email і пароль. */
@Serializable
data class SavedPassword(val email: String, val password: String)
