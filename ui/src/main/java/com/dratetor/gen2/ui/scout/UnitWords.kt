package com.dratetor.gen2.ui.scout

/**
 * The words for a date unit: [one] is the singular form, [many] the plural form.
 */
data class UnitWords(val value: DateUnit, val one: String, val many: String)
