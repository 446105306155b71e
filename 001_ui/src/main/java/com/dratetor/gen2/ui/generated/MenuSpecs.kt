package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.menu.MenuGroup
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.menu.MenuSpec
import com.dratetor.gen2.ui.menu.MenuTab
import com.dratetor.gen2.ui.menu.ScreenKind

/**
 * Keys link the three lists. Each group's tabKey names a tab ("view" or "explore"), and each
 * screen's groupKey names a group. Screen shortcutKey values are 1 and 2, matching
 * screenShortcutKeys = 2. The DASHBOARD screen key matches the dashboardSpecs key.
 */
public val menuSpec: MenuSpec = MenuSpec(
    tabs = listOf(
        MenuTab(key = "view", label = "View"),
        MenuTab(key = "explore", label = "Explore"),
    ),
    groups = listOf(
        MenuGroup(key = "app", label = "TICKTALK", tabKey = "view"),
        MenuGroup(key = "settings", label = "SETTINGS", tabKey = "view"),
        MenuGroup(key = "explore", label = "Explore", tabKey = "explore"),
        MenuGroup(key = "insights", label = "INSIGHTS", tabKey = "explore"),
    ),
    screens = listOf(
        MenuScreen(key = "CalendarEventAttendees", kind = ScreenKind.FORM, label = "Calendar Event Attendees", permission = "SCREEN_COMPOSITE_CALENDAR_EVENT_ATTENDEES", groupKey = "app"),
        MenuScreen(key = "Schedule", kind = ScreenKind.FORM, label = "Schedule", permission = "SCREEN_COMPOSITE_SCHEDULE", groupKey = "app", shortcutKey = 1),
        MenuScreen(key = "CompanyChat", kind = ScreenKind.FORM, label = "Company chat", permission = "SCREEN_COMPOSITE_COMPANY_CHAT", groupKey = "app", shortcutKey = 2),
        MenuScreen(key = "Tenant", kind = ScreenKind.FORM, label = "Tenants", permission = "SCREEN_COMPOSITE_TENANT", groupKey = "settings"),
        MenuScreen(key = "Groups", kind = ScreenKind.FORM, label = "User Groups", permission = "SCREEN_COMPOSITE_GROUPS", groupKey = "settings"),
        MenuScreen(key = "Users", kind = ScreenKind.FORM, label = "Users", permission = "SCREEN_COMPOSITE_USERS", groupKey = "settings"),
        MenuScreen(key = "MyDetails", kind = ScreenKind.FORM, label = "My Details", permission = "SCREEN_COMPOSITE_MY_DETAILS", groupKey = "settings"),
        MenuScreen(key = "Sphere360", kind = ScreenKind.SPHERE, label = "360", permission = "SCREEN_COMPOSITE_SPHERE360", groupKey = "explore"),
        MenuScreen(key = "Scout", kind = ScreenKind.SCOUT, label = "Scout", permission = "SCREEN_COMPOSITE_SCOUT", groupKey = "explore"),
        MenuScreen(key = "Assistant", kind = ScreenKind.ASSISTANT, label = "Assistant", permission = "SCREEN_COMPOSITE_ASSISTANT", groupKey = "explore"),
        MenuScreen(key = "CompanyCalendar", kind = ScreenKind.DASHBOARD, label = "Company calendar", permission = "SCREEN_COMPOSITE_COMPANY_CALENDAR", groupKey = "insights"),
    ),
)
