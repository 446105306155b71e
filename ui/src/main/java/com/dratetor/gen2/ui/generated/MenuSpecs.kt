/*
 * Describes the navigation menu in three layers linked by name: tabs, groups that name their tab,
 * and screens that name their group and kind. The view tab holds the app and settings groups, and
 * the explore tab holds the explore and insights groups. Each screen also carries a checkpoint
 * string, and two of them carry a shortcut number.
 */
package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.menu.MenuGroup
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.menu.MenuSpec
import com.dratetor.gen2.ui.menu.MenuTab
import com.dratetor.gen2.ui.menu.ScreenKind

/**
 * Links are plain strings, so a tab or group renamed here has to be renamed in every entry that
 * names it; for example, Users sits in group settings, which sits in tab view. The seven FORM
 * screens follow the order of compositeSpecs, and CompanyCalendar matches the key in
 * dashboardSpecs. Each checkpoint is SCREEN_COMPOSITE_ followed by the screen name in upper snake
 * case. Shortcuts 1 and 2, on Schedule and CompanyChat, are the two screens that
 * screenShortcutKeys counts.
 */
public val menuSpec: MenuSpec = MenuSpec(
    tabs = listOf(
        MenuTab(name = "view", label = "View"),
        MenuTab(name = "explore", label = "Explore"),
    ),
    groups = listOf(
        MenuGroup(name = "app", label = "TICKTALK", tab = "view"),
        MenuGroup(name = "settings", label = "SETTINGS", tab = "view"),
        MenuGroup(name = "explore", label = "Explore", tab = "explore"),
        MenuGroup(name = "insights", label = "INSIGHTS", tab = "explore"),
    ),
    screens = listOf(
        MenuScreen(name = "CalendarEventAttendees", kind = ScreenKind.FORM, menuLabel = "Calendar Event Attendees", checkpoint = "SCREEN_COMPOSITE_CALENDAR_EVENT_ATTENDEES", group = "app"),
        MenuScreen(name = "Schedule", kind = ScreenKind.FORM, menuLabel = "Schedule", checkpoint = "SCREEN_COMPOSITE_SCHEDULE", group = "app", shortcut = 1),
        MenuScreen(name = "CompanyChat", kind = ScreenKind.FORM, menuLabel = "Company chat", checkpoint = "SCREEN_COMPOSITE_COMPANY_CHAT", group = "app", shortcut = 2),
        MenuScreen(name = "Tenant", kind = ScreenKind.FORM, menuLabel = "Tenants", checkpoint = "SCREEN_COMPOSITE_TENANT", group = "settings"),
        MenuScreen(name = "Groups", kind = ScreenKind.FORM, menuLabel = "User Groups", checkpoint = "SCREEN_COMPOSITE_GROUPS", group = "settings"),
        MenuScreen(name = "Users", kind = ScreenKind.FORM, menuLabel = "Users", checkpoint = "SCREEN_COMPOSITE_USERS", group = "settings"),
        MenuScreen(name = "MyDetails", kind = ScreenKind.FORM, menuLabel = "My Details", checkpoint = "SCREEN_COMPOSITE_MY_DETAILS", group = "settings"),
        MenuScreen(name = "Sphere360", kind = ScreenKind.SPHERE, menuLabel = "360", checkpoint = "SCREEN_COMPOSITE_SPHERE360", group = "explore"),
        MenuScreen(name = "Scout", kind = ScreenKind.SCOUT, menuLabel = "Scout", checkpoint = "SCREEN_COMPOSITE_SCOUT", group = "explore"),
        MenuScreen(name = "Assistant", kind = ScreenKind.ASSISTANT, menuLabel = "Assistant", checkpoint = "SCREEN_COMPOSITE_ASSISTANT", group = "explore"),
        MenuScreen(name = "CompanyCalendar", kind = ScreenKind.DASHBOARD, menuLabel = "Company calendar", checkpoint = "SCREEN_COMPOSITE_COMPANY_CALENDAR", group = "insights"),
    ),
)
