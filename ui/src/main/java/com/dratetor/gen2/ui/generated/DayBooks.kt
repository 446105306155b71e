/*
 * Registers no day book specs, so every lookup here finds nothing.
 */
package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.daybook.DayBookSpec

public val dayBookSpecs: Map<String, DayBookSpec> = emptyMap()
