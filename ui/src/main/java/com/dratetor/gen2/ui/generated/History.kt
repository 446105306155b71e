package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.data.HistorySpec

/**
 * Audit metadata for the History trail of a row: the GraphQL query plus the
 * REF_PID / TXN / TSTAMP column names.
 */
public val historySpec: HistorySpec? = HistorySpec(
    document =
        """
query History(${'$'}request: AuditHeaderSearchRequestInput!) {
  searchAuditHeaders(request: ${'$'}request) {
    totalRows
    rows {
      pid tstamp txn action entity refPid actor actorKind via
      auditLines { field oldValue newValue }
    }
  }
}
""".trimIndent(),
    field = "searchAuditHeaders",
    arg = "request",
    byRow = "REF_PID",
    byTxn = "TXN",
    byMoment = "TSTAMP",
)
