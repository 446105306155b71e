/*
 * Enumerates four value kinds: number, count, date and date-time.
 */
package com.dratetor.gen2.ui.sphere

internal enum class LocaleKind { NUMBER, COUNT, DATE, DATETIME }
