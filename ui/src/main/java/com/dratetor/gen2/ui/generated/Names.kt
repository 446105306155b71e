/*
 * Builds one EntityNames value that gives each entity key a readable title, gives each field of
 * each entity a label, and assigns pickers to reference fields. Private per-entity functions
 * supply the field-label maps, and the top-level lazy property combines them with the title and
 * picker maps the first time it is read. Entity keys are plain strings, so they must be spelled
 * the same way in every map. A picker's field key should match a key in that entity's label map.
 * Nothing here is mutable, and every later read returns the same instance.
 */
package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.crud.EntityNames

/**
 * Display names for entities, their fields and the pickers of their reference fields.
 */
val entityNames: EntityNames by lazy {
    // The four maps are passed by position: entity titles, field labels per entity, an empty map,
    // and pickers per reference field. Swapping them would still compile, because the types match.
    // Titles split the camel-case key into words, so "FcpUserGroupLink" becomes "Fcp User Group
    // Link". The picker map lists only entities that have reference fields. AppUserConfig and
    // FunctionCheckpoint have none, so they are left out. Tenant's "parentTenant" uses
    // tenantPicker, so it points back at its own entity type.
    val r = EntityNames(
        mapOf("AppUser" to "App User", "AppUserConfig" to "App User Config", "AuditHeader" to "Audit Header", "AuditLine" to "Audit Line", "CalendarEvent" to "Calendar Event", "CalendarEventAttendee" to "Calendar Event Attendee", "CompanyMessage" to "Company Message", "ContactLocation" to "Contact Location", "FcpAppUserLink" to "Fcp App User Link", "FcpUserGroupLink" to "Fcp User Group Link", "FunctionCheckpoint" to "Function Checkpoint", "Report" to "Report", "ReportColumn" to "Report Column", "ReportParam" to "Report Param", "ReportSection" to "Report Section", "ScreenUserGroupLink" to "Screen User Group Link", "Soho" to "Soho", "Tenant" to "Tenant", "UserGroup" to "User Group", "UserGroupUserLink" to "User Group User Link", "UserTenantLink" to "User Tenant Link"),
        mapOf("AppUser" to fieldsOfAppUser(), "AppUserConfig" to fieldsOfAppUserConfig(), "AuditHeader" to fieldsOfAuditHeader(), "AuditLine" to fieldsOfAuditLine(), "CalendarEvent" to fieldsOfCalendarEvent(), "CalendarEventAttendee" to fieldsOfCalendarEventAttendee(), "CompanyMessage" to fieldsOfCompanyMessage(), "ContactLocation" to fieldsOfContactLocation(), "FcpAppUserLink" to fieldsOfFcpAppUserLink(), "FcpUserGroupLink" to fieldsOfFcpUserGroupLink(), "FunctionCheckpoint" to fieldsOfFunctionCheckpoint(), "Report" to fieldsOfReport(), "ReportColumn" to fieldsOfReportColumn(), "ReportParam" to fieldsOfReportParam(), "ReportSection" to fieldsOfReportSection(), "ScreenUserGroupLink" to fieldsOfScreenUserGroupLink(), "Soho" to fieldsOfSoho(), "Tenant" to fieldsOfTenant(), "UserGroup" to fieldsOfUserGroup(), "UserGroupUserLink" to fieldsOfUserGroupUserLink(), "UserTenantLink" to fieldsOfUserTenantLink()),
        mapOf(),
        mapOf("AppUser" to mapOf("createdBy" to appUserPicker), "AuditHeader" to mapOf("tenant" to tenantPicker), "AuditLine" to mapOf("auhd" to auditHeaderPicker), "CalendarEvent" to mapOf("createdBy" to appUserPicker, "tenant" to tenantPicker), "CalendarEventAttendee" to mapOf("createdBy" to appUserPicker, "calendarEvent" to calendarEventPicker, "tenant" to tenantPicker), "CompanyMessage" to mapOf("createdBy" to appUserPicker, "tenant" to tenantPicker), "ContactLocation" to mapOf("tenant" to tenantPicker), "FcpAppUserLink" to mapOf("usr" to appUserPicker, "fcp" to functionCheckpointPicker), "FcpUserGroupLink" to mapOf("fcp" to functionCheckpointPicker, "usrGrp" to userGroupPicker), "Report" to mapOf("tenant" to tenantPicker), "ReportColumn" to mapOf("reportSection" to reportSectionPicker), "ReportParam" to mapOf("report" to reportPicker), "ReportSection" to mapOf("report" to reportPicker), "ScreenUserGroupLink" to mapOf("fcp" to functionCheckpointPicker, "usrGrp" to userGroupPicker), "Soho" to mapOf("tenant" to tenantPicker), "Tenant" to mapOf("createdBy" to appUserPicker, "parentTenant" to tenantPicker), "UserGroup" to mapOf("createdBy" to appUserPicker, "tenant" to tenantPicker), "UserGroupUserLink" to mapOf("usr" to appUserPicker, "usrGrp" to userGroupPicker), "UserTenantLink" to mapOf("user" to appUserPicker, "tenant" to tenantPicker)),
    )
    // The lambda's last expression is the lazy value, so r is built once, cached by the lazy
    // delegate and shared by all later readers.
    r
}


/**
 * Most labels are the key split at capitals with a capital first letter. A few are written by
 * hand: "email" shows as "Email (sign-in)" and "soho" shows as "Person". mapOf keeps insertion
 * order, so the order here is the order the pairs are iterated.
 */
private fun fieldsOfAppUser(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "username" to "Username",
    "email" to "Email (sign-in)",
    "status" to "Status",
    "twoFactorRequired" to "Two-Factor Required",
    "lck" to "Lck",
    "createdBy" to "Created By",
    "config" to "Config",
    "soho" to "Person",
    "usergroups" to "Usergroups",
    "tenants" to "Tenants",
    "appUsers" to "App Users",
    "calendarEvents" to "Calendar Events",
    "calendarEventAttendees" to "Calendar Event Attendees",
    "companyMessages" to "Company Messages",
    "fcpAppUserLinks" to "Fcp App User Links",
    "tenantsByCreatedBy" to "Tenants By Created By",
    "userGroupsByCreatedBy" to "User Groups By Created By",
)

/**
 * Four scalar fields and no references, which is why this entity has no entry in the picker map.
 */
private fun fieldsOfAppUserConfig(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "theme" to "Theme",
    "expertMode" to "Expert Mode",
    "lck" to "Lck",
)

/**
 * Almost every label here is written by hand instead of split from the key. For example, "tstamp"
 * shows as "When", "refPid" as "Record ID" and "auditLines" as "Changes".
 */
private fun fieldsOfAuditHeader(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "tstamp" to "When",
    "txn" to "Save",
    "action" to "Action",
    "entity" to "Record",
    "refPid" to "Record ID",
    "actorKind" to "By Whom",
    "actor" to "By",
    "actorPid" to "By ID",
    "via" to "Via",
    "tenant" to "Tenant",
    "auditLines" to "Changes",
)

/**
 * "oldValue" and "newValue" show as "From" and "To". "auhd" shows as "Change" and is the one field
 * that gets auditHeaderPicker.
 */
private fun fieldsOfAuditLine(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "field" to "Field",
    "oldValue" to "From",
    "newValue" to "To",
    "auhd" to "Change",
)

/**
 * "startsAt" and "endsAt" drop their suffix and show as "Starts" and "Ends". "createdBy" and
 * "tenant" are the fields the picker map covers for this entity.
 */
private fun fieldsOfCalendarEvent(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "title" to "Title",
    "kind" to "Kind",
    "startsAt" to "Starts",
    "endsAt" to "Ends",
    "location" to "Location",
    "description" to "Description",
    "lck" to "Lck",
    "createdBy" to "Created By",
    "tenant" to "Tenant",
    "calendarEventAttendees" to "Calendar Event Attendees",
)

/**
 * Three reference fields, "createdBy", "calendarEvent" and "tenant", each have a matching picker
 * entry. Renaming one of them here means renaming it in the picker map as well.
 */
private fun fieldsOfCalendarEventAttendee(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "name" to "Name",
    "email" to "Email",
    "lck" to "Lck",
    "createdBy" to "Created By",
    "calendarEvent" to "Calendar Event",
    "tenant" to "Tenant",
)

/**
 * "postedAt" is labelled "Posted". The other labels follow the camel-case split.
 */
private fun fieldsOfCompanyMessage(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "body" to "Body",
    "postedAt" to "Posted",
    "lck" to "Lck",
    "createdBy" to "Created By",
    "tenant" to "Tenant",
)

/**
 * Only "tenant" is a picked reference here. The rest are plain text fields.
 */
private fun fieldsOfContactLocation(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "name" to "Name",
    "email" to "Email",
    "lck" to "Lck",
    "tenant" to "Tenant",
)

/**
 * Both link ends, "usr" and "fcp", have pickers. The labels keep the short keys, so "usr" shows as
 * "Usr".
 */
private fun fieldsOfFcpAppUserLink(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "revoked" to "Revoked",
    "usr" to "Usr",
    "fcp" to "Fcp",
)

/**
 * Same layout as the app-user link, but the second end is "usrGrp", which splits into "Usr Grp".
 */
private fun fieldsOfFcpUserGroupLink(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "revoked" to "Revoked",
    "fcp" to "Fcp",
    "usrGrp" to "Usr Grp",
)

/**
 * No field here is in the picker map. The three plural keys are collections of link records that
 * point at this entity.
 */
private fun fieldsOfFunctionCheckpoint(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "code" to "Code",
    "name" to "Name",
    "type" to "Type",
    "lck" to "Lck",
    "fcpAppUserLinks" to "Fcp App User Links",
    "fcpUserGroupLinks" to "Fcp User Group Links",
    "screenUserGroupLinks" to "Screen User Group Links",
)

/**
 * "tenant" is the only picked reference. "reportParams" and "reportSections" label the child
 * collections.
 */
private fun fieldsOfReport(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "code" to "Code",
    "label" to "Label",
    "rootEntity" to "Root Entity",
    "overlayRef" to "Overlay Ref",
    "lck" to "Lck",
    "tenant" to "Tenant",
    "reportParams" to "Report Params",
    "reportSections" to "Report Sections",
)

/**
 * "reportSection" uses reportSectionPicker. The other labels follow the camel-case split, such as
 * "fieldPath" to "Field Path".
 */
private fun fieldsOfReportColumn(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "seq" to "Seq",
    "name" to "Name",
    "fieldPath" to "Field Path",
    "label" to "Label",
    "width" to "Width",
    "align" to "Align",
    "format" to "Format",
    "aggregate" to "Aggregate",
    "lck" to "Lck",
    "reportSection" to "Report Section",
)

/**
 * "dflt" and "seq" have no capitals, so each becomes a single capitalised word, "Dflt" and "Seq".
 */
private fun fieldsOfReportParam(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "seq" to "Seq",
    "name" to "Name",
    "label" to "Label",
    "kind" to "Kind",
    "targetEntity" to "Target Entity",
    "boundPath" to "Bound Path",
    "required" to "Required",
    "dflt" to "Dflt",
    "lck" to "Lck",
    "report" to "Report",
)

/**
 * "report" is picked through reportPicker, the same picker ReportParam uses for its "report"
 * field.
 */
private fun fieldsOfReportSection(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "seq" to "Seq",
    "label" to "Label",
    "overPath" to "Over Path",
    "groupBy" to "Group By",
    "lck" to "Lck",
    "report" to "Report",
    "reportColumns" to "Report Columns",
)

/**
 * "level" is the only field not shared with the other user-group link entities. Both link ends
 * have pickers.
 */
private fun fieldsOfScreenUserGroupLink(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "level" to "Level",
    "lck" to "Lck",
    "fcp" to "Fcp",
    "usrGrp" to "Usr Grp",
)

/**
 * "fname", "sname" and "busName" have hand-written labels. "contLoc" keeps the split form "Cont
 * Loc" and has no picker entry.
 */
private fun fieldsOfSoho(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "fname" to "First Name",
    "sname" to "Surname",
    "busName" to "Trading Name",
    "lck" to "Lck",
    "contLoc" to "Cont Loc",
    "tenant" to "Tenant",
)

/**
 * "code" is labelled "Tenant Code" and "soho" is labelled "Business". AppUser labels its "soho"
 * field "Person", so the same key shows a different label in each entity.
 */
private fun fieldsOfTenant(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "code" to "Tenant Code",
    "status" to "Status",
    "twoFactorRequired" to "Two-Factor Required",
    "lck" to "Lck",
    "createdBy" to "Created By",
    "soho" to "Business",
    "parentTenant" to "Parent Tenant",
    "appusers" to "Appusers",
    "auditHeaders" to "Audit Headers",
    "calendarEvents" to "Calendar Events",
    "calendarEventAttendees" to "Calendar Event Attendees",
    "companyMessages" to "Company Messages",
    "reports" to "Reports",
    "tenants" to "Tenants",
    "userGroups" to "User Groups",
)

/**
 * "appusers" has no capital inside it, so its label is "Appusers", not "App Users".
 */
private fun fieldsOfUserGroup(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "code" to "Code",
    "name" to "Name",
    "twoFactorRequired" to "Two-Factor Required",
    "lck" to "Lck",
    "createdBy" to "Created By",
    "tenant" to "Tenant",
    "appusers" to "Appusers",
    "fcpUserGroupLinks" to "Fcp User Group Links",
    "screenUserGroupLinks" to "Screen User Group Links",
)

/**
 * A two-field join between users and groups, with a picker for each end.
 */
private fun fieldsOfUserGroupUserLink(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "usr" to "Usr",
    "usrGrp" to "Usr Grp",
)

/**
 * The user field is keyed "user" here, but the other link entities use "usr". The picker map uses
 * "user" to match.
 */
private fun fieldsOfUserTenantLink(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "user" to "User",
    "tenant" to "Tenant",
)
