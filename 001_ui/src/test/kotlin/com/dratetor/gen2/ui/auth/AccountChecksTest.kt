package com.dratetor.gen2.ui.auth

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AccountChecksTest {
    @Test
    fun tenantCodeChecksShapeBeforeLength() {
        assertEquals("A tenant code is required", AccountChecks.tenantCode(""))
        assertEquals("Only letters, digits, hyphens and underscores", AccountChecks.tenantCode("x".repeat(40) + "!"))
        assertEquals("That tenant code is too long", AccountChecks.tenantCode("x".repeat(33)))
        assertNull(AccountChecks.tenantCode("ACME_1-b"))
    }

    @Test
    fun codeInputKeepsEightDigits() {
        assertEquals("12345678", AccountChecks.codeInput(" 12-34 56 789"))
    }
}
