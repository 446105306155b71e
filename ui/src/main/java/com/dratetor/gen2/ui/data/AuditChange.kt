package com.dratetor.gen2.ui.data

/** Одна изменённая колонка: поле и значения до/после. */
data class AuditChange(
    val field: String,
    val oldValue: String?,                    // до
    val newValue: String?                     // после
)
