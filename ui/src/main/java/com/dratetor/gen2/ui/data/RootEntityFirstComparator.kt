package com.dratetor.gen2.ui.data

/**
 * Sorts [AuditRecord]s so records of the root entity come before those of other entities.
 */
class RootEntityFirstComparator(private val rootEntity: String) : Comparator<AuditRecord> {
    /**
     * Records on the same side compare equal, so a stable sort keeps their incoming order.
     */
    override fun compare(a: AuditRecord, b: AuditRecord): Int =
        compareValues(b.entity == rootEntity, a.entity == rootEntity)
        // b-then-a: true sorts before false, ie. root-first
}
