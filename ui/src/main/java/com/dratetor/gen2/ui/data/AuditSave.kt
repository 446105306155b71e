package com.dratetor.gen2.ui.data

/**
 * 1 транзакция = 1 «Сохранить»: записи аудита с одним id транзакции.
 */
data class AuditSave(
    val txn: String,                          // id транзакции
    val tstamp: String,                       // время сохранения
    val actor: String,
    val actorKind: String,
    val own: List<AuditRecord>,               // собственные изменения
    val via: String? = null,
)
