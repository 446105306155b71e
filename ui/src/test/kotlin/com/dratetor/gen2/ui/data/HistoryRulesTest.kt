/*
 * Checks that RootEntityFirstComparator moves the named root entity's audit records to the front,
 * and that DataAccess offers history only with both the audit checkpoints and kept history.
 */
package com.dratetor.gen2.ui.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Who may see history, and the order of a save's records. */
class HistoryRulesTest {
    /**
     * Builds an audit record in which only the pid and entity name vary.
     */
    private fun record(pid: String, entity: String) = AuditRecord(pid, "1", "t", "UPDATE", entity, "r1", "ada", "USER", emptyList(), null)

    @Test
    fun theRootEntitysRecordsComeFirstAndTheRestKeepTheirOrder() {
        val sorted = listOf(record("x", "AppUser"), record("y", "Tenant"), record("z", "Soho")).sortedWith(RootEntityFirstComparator("Tenant"))
        assertEquals(listOf("y", "x", "z"), sorted.map { it.pid })
    }

    @Test
    fun historyNeedsBothAuditReadsAndAnAuditedEntity() {
        val all = DataAccess({ it in HISTORY_CHECKPOINTS }, historyKept = true)
        assertTrue(all.offersHistory("Tenant"))
        // AuditHeader gets no history even when every checkpoint is granted.
        assertFalse(all.offersHistory("AuditHeader"))
        assertFalse(DataAccess({ it == "AUDIT_HEADER_READ" }, historyKept = true).canViewHistory)
        assertFalse(DataAccess({ true }, historyKept = false).canViewHistory)
    }
}
