/*
 * Registers dashboard specs by name; the only one, CompanyCalendar, is unranged and matches the
 * CompanyCalendar menu screen.
 */
package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.dashboards.DashboardSpec

public val dashboardSpecs: Map<String, DashboardSpec> = mapOf(
    "CompanyCalendar" to DashboardSpec(
        name = "CompanyCalendar",
        label = "Company calendar",
        ranged = false,
    ),
)
