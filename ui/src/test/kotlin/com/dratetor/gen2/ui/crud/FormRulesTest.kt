package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.generated.entities.appUserSpec
import com.dratetor.gen2.ui.generated.entities.bookSpec
import com.dratetor.gen2.ui.generated.entities.calendarEventSpec
import com.dratetor.gen2.ui.generated.entities.tenantSpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Validation of form values and the partial input a save sends. */
class FormRulesTest {
    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test
    fun valuesAreCheckedAgainstTheirControl() {
        val starts = calendarEventSpec.field("startsAt")!!
        assertEquals("Starts is required", problemWith(starts, "  "))
        assertEquals("A date and time: yyyy-mm-dd hh:mm.", problemWith(starts, "2024-03-01"))
        assertNull(problemWith(starts, "2024-03-01T10:00"))
        assertNull(problemWith(calendarEventSpec.field("location")!!, ""))
        assertEquals("A whole number.", problemWith(bookSpec.field("pages")!!, "1.5"))
        assertEquals("A number.", problemWith(bookSpec.field("price")!!, "x"))
        assertEquals("A date: yyyy-mm-dd.", problemWith(bookSpec.field("published")!!, "01/03/2024"))
        val status = tenantSpec.field("status")!!
        assertEquals("One of the choices.", problemWith(status, "OPEN"))
        assertNull(problemWith(status, "ACTIVE"))
    }

    @Test
    fun aSaveSendsOnlyWhatTheFormAsks() {
        val user = json("""{"pid":"u1","lck":3,"username":"ada","email":"ada@x.test"}""")
        // On an existing user the create-only email is not sent; pid and lck go back as read.
        val edit = buildInput(appUserSpec, user, mapOf("username" to " ada2 ", "email" to "new@x.test", "status" to ""), emptyMap())
        assertEquals(json("""{"pid":"u1","lck":3,"username":"ada2"}"""), edit)
        // A picked reference goes as {pid}; an owned one (createdBy) never does.
        val tenant = buildInput(tenantSpec, json("""{"pid":"t1"}"""), mapOf("status" to "ACTIVE"), mapOf("parentTenant" to "t0", "createdBy" to "u1"))
        assertEquals(json("""{"pid":"t1","status":"ACTIVE","parentTenant":{"pid":"t0"}}"""), tenant)
        // A new row: blanks left out, numbers and checkboxes typed, links as arrays of references.
        val new = buildInput(bookSpec, null, mapOf("title" to "Dune", "isbn" to " ", "pages" to "412"), mapOf("author" to "A1"), mapOf("loans" to listOf("L1")))
        assertEquals(json("""{"title":"Dune","pages":412,"available":false,"author":{"pid":"A1"},"loans":[{"pid":"L1"}]}"""), new)
    }
}
