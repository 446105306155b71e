/*
 * Pins the messages of the AccountChecks field validators; each returns a message naming the
 * problem found, or null when the value passes.
 */
package com.dratetor.gen2.ui.auth

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AccountChecksTest {
    @Test
    fun tenantCodeChecksShapeBeforeLength() {
        assertEquals("A tenant code is required", AccountChecks.tenantCode(""))
        // 41 characters ending in "!" get the shape message, not the length one, because shape is
        // checked first.
        assertEquals("Only letters, digits, hyphens and underscores", AccountChecks.tenantCode("x".repeat(40) + "!"))
        // 33 valid characters is one too many, so 32 is the longest accepted code.
        assertEquals("That tenant code is too long", AccountChecks.tenantCode("x".repeat(33)))
        assertNull(AccountChecks.tenantCode("ACME_1-b"))
    }

    @Test
    fun newAccountFieldsNameTheirProblem() {
        assertEquals("An email address is required", AccountChecks.newEmail(""))
        assertEquals("That does not look like an email address", AccountChecks.newEmail("ann@example"))
        assertNull(AccountChecks.newEmail("ann@example.com"))
        assertEquals("A password is required", AccountChecks.newPassword(""))
        assertEquals("Use at least 10 characters", AccountChecks.newPassword("x".repeat(9)))
        // 10 and 72 characters are both accepted, so the range is inclusive at both ends.
        assertNull(AccountChecks.newPassword("x".repeat(10)))
        assertNull(AccountChecks.newPassword("x".repeat(72)))
        assertEquals("That password is too long", AccountChecks.newPassword("x".repeat(73)))
        // A blank-only first name and an empty last name fail; either part on its own is enough.
        assertEquals("Give your first name or last name", AccountChecks.name(" ", ""))
        assertNull(AccountChecks.name("", "Lee"))
    }

    @Test
    fun choicesAreOnlyAskedForWhenOffered() {
        assertEquals("Choose at least one country", AccountChecks.countries(3, 0))
        // With zero countries offered, no choice is required.
        assertNull(AccountChecks.countries(0, 0))
        // The second argument picks the wording, "create" or "activate".
        assertEquals("Agree to the Terms and Conditions to create your account", AccountChecks.agreed(false, true))
        assertEquals("Agree to the Terms and Conditions to activate your account", AccountChecks.agreed(false, false))
        assertNull(AccountChecks.agreed(true, true))
    }

    @Test
    fun codeInputKeepsEightDigits() {
        // Non-digits are dropped and the result is cut to eight: " 12-34 56 789" gives 123456789,
        // then 12345678.
        assertEquals("12345678", AccountChecks.codeInput(" 12-34 56 789"))
    }
}
