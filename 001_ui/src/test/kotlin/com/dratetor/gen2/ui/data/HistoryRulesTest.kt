package com.dratetor.gen2.ui.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Who may see history, and how audit records become saves. */
class HistoryRulesTest {
    private fun record(pid: String, txn: String, tstamp: String, entity: String = "Tenant", via: String? = null) =
        AuditRecord(pid, tstamp, txn, "UPDATE", entity, "r1", "ada", "USER", emptyList(), via)

    @Test
    fun recordsGroupIntoSavesNewestFirst() {
        val saves = groupSaves(
            listOf(
                listOf(record("a", "t1", "2024-01-01T10:00"), record("b", "t2", "2024-01-02T10:00")),
                listOf(record("b", "t2", "2024-01-02T10:00"), record("c", "t2", "2024-01-02T10:01", "AppUser", via = "import")),
            ),
        )
        assertEquals(listOf("t2", "t1"), saves.map { it.txn })
        assertEquals(listOf("b", "c"), saves[0].own.map { it.pid })
        assertEquals("2024-01-02T10:01", saves[0].tstamp)
        assertEquals("import", saves[0].via)
        // The root entity's records come first, the rest keep their order.
        val sorted = listOf(record("x", "t", "1", "AppUser"), record("y", "t", "1"), record("z", "t", "1", "Soho")).sortedWith(RootEntityFirstComparator("Tenant"))
        assertEquals(listOf("y", "x", "z"), sorted.map { it.pid })
    }

    @Test
    fun historyNeedsBothAuditReadsAndAnAuditedEntity() {
        val all = DataAccess({ it in HISTORY_CHECKPOINTS }, historyKept = true)
        assertTrue(all.offersHistory("Tenant"))
        assertFalse(all.offersHistory("AuditHeader"))
        assertFalse(DataAccess({ it == "AUDIT_HEADER_READ" }, historyKept = true).canViewHistory)
        assertFalse(DataAccess({ true }, historyKept = false).canViewHistory)
    }
}
