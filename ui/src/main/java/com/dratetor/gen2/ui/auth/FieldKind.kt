package com.dratetor.gen2.ui.auth

import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.text.input.KeyboardType

// Semantics a field can carry: the keyboard it opens and the autofill content type it
// declares, switched on together. TEXT declares no content type.
enum class FieldKind(val keyboard: KeyboardType, val content: ContentType?) {
    TEXT(KeyboardType.Text, null),
    EMAIL(KeyboardType.Email, ContentType.EmailAddress),
    /**
     * USERNAME shares the email keyboard but declares Username, keeping it apart from EMAIL for
     * autofill.
     */
    USERNAME(KeyboardType.Email, ContentType.Username),
    PASSWORD(KeyboardType.Password, ContentType.Password),
    NEW_PASSWORD(KeyboardType.Password, ContentType.NewPassword),
    /**
     * CODE opens a numeric password keyboard and declares the SMS one-time code type.
     */
    CODE(KeyboardType.NumberPassword, ContentType.SmsOtpCode),
    FIRST_NAME(KeyboardType.Text, ContentType.PersonFirstName),
    LAST_NAME(KeyboardType.Text, ContentType.PersonLastName),
}
