package com.dratetor.gen2.ui.auth

import kotlin.text.Regex

/**
 * Client-side checks for the account forms.
 *
 * Each rule returns the message to show, or `null` when the value passes.
 */
internal object AccountChecks {
    /**
     * Anchored at both ends with `+`, so the whole code must match and an empty code fails the
     * shape too.
     */
    private val tenantCodeShape = Regex("^[A-Za-z0-9_-]+$")

    /**
     * Uses isEmpty, so a value of only spaces passes; name() uses isBlank instead.
     */
    fun required(value: String, message: String): String? = if (value.isEmpty()) message else null

    /** Only a rough shape check: something, an `@`, something, a dot, something. */
    fun newEmail(value: String): String? = when {
        value.isEmpty() -> "An email address is required"
        !emailShape.containsMatchIn(value) -> "That does not look like an email address"
        else -> null
    }

    /** The length has to lie between [PASSWORD_MIN] and [PASSWORD_MAX]. */
    fun newPassword(value: String): String? = when {
        value.isEmpty() -> "A password is required"
        // The message spells out PASSWORD_MIN's value; keep the two in step.
        value.length < PASSWORD_MIN -> "Use at least 10 characters"
        value.length > PASSWORD_MAX -> "That password is too long"
        else -> null
    }

    /** Passes when at least one of the two names is given. */
    fun name(first: String, last: String): String? = when {
        // Blank rather than empty, so a name of only spaces counts as missing.
        first.isBlank() && last.isBlank() -> "Give your first name or last name"
        else -> null
    }

    fun tenantCode(value: String): String? = when {
        value.isEmpty() -> "A tenant code is required"
        // Shape is checked before length, so an overlong code with a bad character reports the
        // shape error.
        !tenantCodeShape.matches(value) -> "Only letters, digits, hyphens and underscores"
        value.length > TENANT_CODE_MAX -> "That tenant code is too long"
        else -> null
    }

    /** A choice is only required when there are countries to choose from. */
    fun countries(offered: Int, chosen: Int): String? =
        if (offered > 0 && chosen == 0) "Choose at least one country" else null

    /**
     * Agreement wins over founder; founder only picks which message is shown.
     */
    fun agreed(agreed: Boolean, founder: Boolean): String? = when {
        agreed -> null
        founder -> "Agree to the Terms and Conditions to create your account"
        else -> "Agree to the Terms and Conditions to activate your account"
    }

    /** Keeps only the digits of what was typed, at most eight of them. */
    fun codeInput(typed: String): String = typed.filter { it.isDigit() }.take(8)

    private val emailShape = Regex(""".+@.+\..+""")

    const val PASSWORD_MIN = 10
    const val PASSWORD_MAX = 72
    const val TENANT_CODE_MAX = 32
}
