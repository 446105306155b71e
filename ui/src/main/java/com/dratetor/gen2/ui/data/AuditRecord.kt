package com.dratetor.gen2.ui.data

/** Один audit-row (= одно изменение объекта). */
data class AuditRecord(
    val pid: String,
    val tstamp: String,
    val txn: String,                          // id транзакции
    val action: String,
    val entity: String,
    val refPid: String,
    val actor: String,
    val actorKind: String,
    val changes: List<AuditChange>,           // изменённые колонки: до/после
    val via: String? = null,
)
