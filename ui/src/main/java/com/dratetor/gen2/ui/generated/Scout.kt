/*
 * Builds the explorer's whole schema as one lazily created value: `scoutSpec` is constructed on
 * first access under Kotlin's default synchronized `lazy` and reused after that, and its type is
 * nullable although this initializer always returns a spec. The `tables` and `more` lists name
 * entities up front. `nodes` is the map that every entity name resolves through: each `tables`
 * entry, each `more` entry and each link target is a key in it. Four nodes (AppUserConfig,
 * ContactLocation, FunctionCheckpoint, Soho) are reached only as link targets. The `documents`
 * block holds the GraphQL text for the results query and for the saved, mine, save and delete
 * operations.
 */
package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.scout.ScoutColumn
import com.dratetor.gen2.ui.scout.ScoutDocuments
import com.dratetor.gen2.ui.scout.ScoutKind
import com.dratetor.gen2.ui.scout.ScoutLink
import com.dratetor.gen2.ui.scout.ScoutNode
import com.dratetor.gen2.ui.scout.ScoutOption
import com.dratetor.gen2.ui.scout.ScoutSpec
import com.dratetor.gen2.ui.scout.ScoutTable

// Generated Scout explorer specification: the listed tables, every data
// column, example/lookup column, enum value set, and table-to-table link,
// plus the GraphQL documents the explorer drives.

val scoutSpec: ScoutSpec? by lazy {
// Every inverse on a `many = true` link names a `many = false` link on the target node:
// AuditHeader.auditLines uses inverse auhd, and AuditLine declares auhd pointing back to
// AuditHeader. Every listColumns entry is a column key, a link name, or a dotted path through a
// single link, so AuditLine's auhd.tstamp resolves through auhd to AuditHeader's DATETIME column
// tstamp. listColumns may leave columns out, as AuditHeader omits txn, actorPid and via. In the
// documents, `${'$'}` emits a literal dollar sign inside raw strings that would otherwise
// interpolate it, and `trim` drops the newline after each opening quote.
ScoutSpec(
    name = "Scout",
    label = "Scout",
    tables = listOf(
        ScoutTable("CalendarEventAttendee", listOf("CalendarEventAttendees")),
        ScoutTable("CalendarEvent", listOf("Schedule")),
        ScoutTable("CompanyMessage", listOf("CompanyChat")),
        ScoutTable("UserGroup", listOf("Groups")),
        ScoutTable("AppUser", listOf("Users")),
        ScoutTable("AuditHeader", emptyList(), checkpoint = "AUDIT_HISTORY"),
        ScoutTable("AuditLine", emptyList(), checkpoint = "AUDIT_HISTORY"),
    ),
    more = listOf(
        "FcpAppUserLink",
        "FcpUserGroupLink",
        "ReportColumn",
        "ReportParam",
        "ReportSection",
        "Report",
        "ScreenUserGroupLink",
        "Tenant",
        "UserGroupUserLink",
        "UserTenantLink",
    ),
    nodes = mapOf(
        "AppUser" to ScoutNode(
            entity = "AppUser",
            label = "User",
            plural = "Users",
            read = "APP_USER_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("username", "Username", ScoutKind.TEXT),
ScoutColumn("email", "Email (sign-in)", ScoutKind.TEXT),
ScoutColumn("status", "Status", ScoutKind.ENUM, options = listOf(ScoutOption("DRAFT", "DRAFT"), ScoutOption("ACTIVE", "ACTIVE"), ScoutOption("SUSPENDED", "SUSPENDED"), ScoutOption("ARCHIVED", "ARCHIVED"), ScoutOption("DELETED", "DELETED"))),
ScoutColumn("twoFactorRequired", "Two-Factor Required", ScoutKind.BOOLEAN),
            ),
            listColumns = listOf(
                "username",
"email",
"status",
"twoFactorRequired",
"createdBy",
"config",
            ),
            links = listOf(
                ScoutLink("createdBy", "Created By", "AppUser", many = false, picker = appUserPicker),
ScoutLink("config", "Config", "AppUserConfig", many = false),
ScoutLink("soho", "Person", "Soho", many = false),
ScoutLink("usergroups", "User Groups", "UserGroup", many = true),
ScoutLink("tenants", "Tenants", "Tenant", many = true),
ScoutLink("appUsers", "Users", "AppUser", many = true, inverse = "createdBy"),
ScoutLink("calendarEvents", "Meeting or events", "CalendarEvent", many = true, inverse = "createdBy"),
ScoutLink("calendarEventAttendees", "Calendar Event Attendees", "CalendarEventAttendee", many = true, inverse = "createdBy"),
ScoutLink("companyMessages", "Messages", "CompanyMessage", many = true, inverse = "createdBy"),
ScoutLink("fcpAppUserLinks", "Fcp App User Links", "FcpAppUserLink", many = true, inverse = "usr"),
ScoutLink("tenantsByCreatedBy", "Tenants By Created By", "Tenant", many = true, inverse = "createdBy"),
ScoutLink("userGroupsByCreatedBy", "User Groups By Created By", "UserGroup", many = true, inverse = "createdBy"),
            ),
        ),
        "AppUserConfig" to ScoutNode(
            entity = "AppUserConfig",
            label = "App User Config",
            plural = "App User Configs",
            read = "APP_USER_CONFIG_READ",
            scoped = false,
            columns = listOf(
                ScoutColumn("theme", "Theme", ScoutKind.NUMBER),
ScoutColumn("expertMode", "Expert Mode", ScoutKind.BOOLEAN),
            ),
            listColumns = listOf(
                "theme",
"expertMode",
            ),
            links = emptyList(),
        ),
        "AuditHeader" to ScoutNode(
            entity = "AuditHeader",
            label = "Audit Header",
            plural = "Audit Headers",
            read = "AUDIT_HEADER_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("tstamp", "When", ScoutKind.DATETIME),
ScoutColumn("txn", "Save", ScoutKind.TEXT),
ScoutColumn("action", "Action", ScoutKind.ENUM, options = listOf(ScoutOption("CREATE", "CREATE"), ScoutOption("READ", "READ"), ScoutOption("UPDATE", "UPDATE"), ScoutOption("DELETE", "DELETE"), ScoutOption("POST", "POST"), ScoutOption("DRAFT", "DRAFT"))),
ScoutColumn("entity", "Record", ScoutKind.TEXT),
ScoutColumn("refPid", "Record ID", ScoutKind.TEXT),
ScoutColumn("actorKind", "By Whom", ScoutKind.TEXT),
ScoutColumn("actor", "By", ScoutKind.TEXT),
ScoutColumn("actorPid", "By ID", ScoutKind.TEXT),
ScoutColumn("via", "Via", ScoutKind.TEXT),
            ),
            listColumns = listOf(
                "tstamp",
"action",
"entity",
"refPid",
"actor",
"actorKind",
            ),
            links = listOf(
                ScoutLink("auditLines", "Changes", "AuditLine", many = true, inverse = "auhd"),
            ),
        ),
        "AuditLine" to ScoutNode(
            entity = "AuditLine",
            label = "Audit Line",
            plural = "Audit Lines",
            read = "AUDIT_LINE_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("field", "Field", ScoutKind.TEXT),
ScoutColumn("oldValue", "From", ScoutKind.TEXT),
ScoutColumn("newValue", "To", ScoutKind.TEXT),
            ),
            listColumns = listOf(
                "auhd.tstamp",
"auhd.entity",
"field",
"oldValue",
"newValue",
"auhd.actor",
            ),
            links = listOf(
                ScoutLink("auhd", "Change", "AuditHeader", many = false, picker = auditHeaderPicker),
            ),
        ),
        "CalendarEvent" to ScoutNode(
            entity = "CalendarEvent",
            label = "Meeting or event",
            plural = "Meeting or events",
            read = "CALENDAR_EVENT_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("title", "Title", ScoutKind.TEXT),
ScoutColumn("kind", "Kind", ScoutKind.TEXT),
ScoutColumn("startsAt", "Starts", ScoutKind.DATETIME),
ScoutColumn("endsAt", "Ends", ScoutKind.DATETIME),
ScoutColumn("location", "Location", ScoutKind.TEXT),
ScoutColumn("description", "Description", ScoutKind.TEXT),
            ),
            listColumns = listOf(
                "title",
"kind",
"startsAt",
"endsAt",
"location",
"description",
            ),
            links = listOf(
                ScoutLink("createdBy", "Created By", "AppUser", many = false, picker = appUserPicker),
ScoutLink("calendarEventAttendees", "Calendar Event Attendees", "CalendarEventAttendee", many = true, inverse = "calendarEvent"),
            ),
        ),
        "CalendarEventAttendee" to ScoutNode(
            entity = "CalendarEventAttendee",
            label = "Calendar Event Attendee",
            plural = "Calendar Event Attendees",
            read = "CALENDAR_EVENT_ATTENDEE_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("name", "Name", ScoutKind.TEXT),
ScoutColumn("email", "Email", ScoutKind.TEXT),
            ),
            listColumns = listOf(
                "name",
"email",
"createdBy",
"calendarEvent",
            ),
            links = listOf(
                ScoutLink("createdBy", "Created By", "AppUser", many = false, picker = appUserPicker),
ScoutLink("calendarEvent", "Meeting or event", "CalendarEvent", many = false, picker = calendarEventPicker),
            ),
        ),
        "CompanyMessage" to ScoutNode(
            entity = "CompanyMessage",
            label = "Message",
            plural = "Messages",
            read = "COMPANY_MESSAGE_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("body", "Body", ScoutKind.TEXT),
ScoutColumn("postedAt", "Posted", ScoutKind.DATETIME),
            ),
            listColumns = listOf(
                "body",
"postedAt",
"createdBy",
            ),
            links = listOf(
                ScoutLink("createdBy", "Created By", "AppUser", many = false, picker = appUserPicker),
            ),
        ),
        "ContactLocation" to ScoutNode(
            entity = "ContactLocation",
            label = "Contact Location",
            plural = "Contact Locations",
            read = "CONTACT_LOCATION_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("name", "Name", ScoutKind.TEXT),
ScoutColumn("email", "Email", ScoutKind.TEXT),
            ),
            listColumns = listOf(
                "name",
"email",
            ),
            links = emptyList(),
        ),
        "FcpAppUserLink" to ScoutNode(
            entity = "FcpAppUserLink",
            label = "Fcp App User Link",
            plural = "Fcp App User Links",
            read = "FCP_APP_USER_LINK_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("revoked", "Revoked", ScoutKind.BOOLEAN),
            ),
            listColumns = listOf(
                "revoked",
"usr",
"fcp",
            ),
            links = listOf(
                ScoutLink("usr", "Usr", "AppUser", many = false, picker = appUserPicker),
ScoutLink("fcp", "Function Checkpoint", "FunctionCheckpoint", many = false, picker = functionCheckpointPicker),
            ),
        ),
        "FcpUserGroupLink" to ScoutNode(
            entity = "FcpUserGroupLink",
            label = "Fcp User Group Link",
            plural = "Fcp User Group Links",
            read = "FCP_USER_GROUP_LINK_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("revoked", "Revoked", ScoutKind.BOOLEAN),
            ),
            listColumns = listOf(
                "revoked",
"fcp",
"usrGrp",
            ),
            links = listOf(
                ScoutLink("fcp", "Function Checkpoint", "FunctionCheckpoint", many = false, picker = functionCheckpointPicker),
ScoutLink("usrGrp", "User Group", "UserGroup", many = false, picker = userGroupPicker),
            ),
        ),
        "FunctionCheckpoint" to ScoutNode(
            entity = "FunctionCheckpoint",
            label = "Function Checkpoint",
            plural = "Function Checkpoints",
            read = "FUNCTION_CHECKPOINT_READ",
            scoped = false,
            columns = listOf(
                ScoutColumn("code", "Code", ScoutKind.TEXT),
ScoutColumn("name", "Name", ScoutKind.TEXT),
ScoutColumn("type", "Type", ScoutKind.NUMBER),
            ),
            listColumns = listOf(
                "code",
"name",
"type",
            ),
            links = listOf(
                ScoutLink("fcpAppUserLinks", "Fcp App User Links", "FcpAppUserLink", many = true, inverse = "fcp"),
ScoutLink("fcpUserGroupLinks", "Fcp User Group Links", "FcpUserGroupLink", many = true, inverse = "fcp"),
ScoutLink("screenUserGroupLinks", "Screen User Group Links", "ScreenUserGroupLink", many = true, inverse = "fcp"),
            ),
        ),
        "Report" to ScoutNode(
            entity = "Report",
            label = "Report",
            plural = "Reports",
            read = "REPORT_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("code", "Code", ScoutKind.TEXT),
ScoutColumn("label", "Label", ScoutKind.TEXT),
ScoutColumn("rootEntity", "Root Entity", ScoutKind.TEXT),
ScoutColumn("overlayRef", "Overlay Ref", ScoutKind.TEXT),
            ),
            listColumns = listOf(
                "code",
"label",
"rootEntity",
"overlayRef",
            ),
            links = listOf(
                ScoutLink("reportParams", "Report Params", "ReportParam", many = true, inverse = "report"),
ScoutLink("reportSections", "Report Sections", "ReportSection", many = true, inverse = "report"),
            ),
        ),
        "ReportColumn" to ScoutNode(
            entity = "ReportColumn",
            label = "Report Column",
            plural = "Report Columns",
            read = "REPORT_COLUMN_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("seq", "Seq", ScoutKind.NUMBER),
ScoutColumn("name", "Name", ScoutKind.TEXT),
ScoutColumn("fieldPath", "Field Path", ScoutKind.TEXT),
ScoutColumn("label", "Label", ScoutKind.TEXT),
ScoutColumn("width", "Width", ScoutKind.NUMBER),
ScoutColumn("align", "Align", ScoutKind.TEXT),
ScoutColumn("format", "Format", ScoutKind.TEXT),
ScoutColumn("aggregate", "Aggregate", ScoutKind.TEXT),
            ),
            listColumns = listOf(
                "seq",
"name",
"fieldPath",
"label",
"width",
"align",
            ),
            links = listOf(
                ScoutLink("reportSection", "Report Section", "ReportSection", many = false, picker = reportSectionPicker),
            ),
        ),
        "ReportParam" to ScoutNode(
            entity = "ReportParam",
            label = "Report Param",
            plural = "Report Params",
            read = "REPORT_PARAM_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("seq", "Seq", ScoutKind.NUMBER),
ScoutColumn("name", "Name", ScoutKind.TEXT),
ScoutColumn("label", "Label", ScoutKind.TEXT),
ScoutColumn("kind", "Kind", ScoutKind.TEXT),
ScoutColumn("targetEntity", "Target Entity", ScoutKind.TEXT),
ScoutColumn("boundPath", "Bound Path", ScoutKind.TEXT),
ScoutColumn("required", "Required", ScoutKind.BOOLEAN),
ScoutColumn("dflt", "Dflt", ScoutKind.TEXT),
            ),
            listColumns = listOf(
                "seq",
"name",
"label",
"kind",
"targetEntity",
"boundPath",
            ),
            links = listOf(
                ScoutLink("report", "Report", "Report", many = false, picker = reportPicker),
            ),
        ),
        "ReportSection" to ScoutNode(
            entity = "ReportSection",
            label = "Report Section",
            plural = "Report Sections",
            read = "REPORT_SECTION_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("seq", "Seq", ScoutKind.NUMBER),
ScoutColumn("label", "Label", ScoutKind.TEXT),
ScoutColumn("overPath", "Over Path", ScoutKind.TEXT),
ScoutColumn("groupBy", "Group By", ScoutKind.TEXT),
            ),
            listColumns = listOf(
                "seq",
"label",
"overPath",
"groupBy",
"report",
            ),
            links = listOf(
                ScoutLink("report", "Report", "Report", many = false, picker = reportPicker),
ScoutLink("reportColumns", "Report Columns", "ReportColumn", many = true, inverse = "reportSection"),
            ),
        ),
        "ScreenUserGroupLink" to ScoutNode(
            entity = "ScreenUserGroupLink",
            label = "Screen User Group Link",
            plural = "Screen User Group Links",
            read = "SCREEN_USER_GROUP_LINK_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("level", "Level", ScoutKind.TEXT),
            ),
            listColumns = listOf(
                "level",
"fcp",
"usrGrp",
            ),
            links = listOf(
                ScoutLink("fcp", "Function Checkpoint", "FunctionCheckpoint", many = false, picker = functionCheckpointPicker),
ScoutLink("usrGrp", "User Group", "UserGroup", many = false, picker = userGroupPicker),
            ),
        ),
        "Soho" to ScoutNode(
            entity = "Soho",
            label = "Soho",
            plural = "Sohos",
            read = "SOHO_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("fname", "First Name", ScoutKind.TEXT),
ScoutColumn("sname", "Surname", ScoutKind.TEXT),
ScoutColumn("busName", "Trading Name", ScoutKind.TEXT),
            ),
            listColumns = listOf(
                "fname",
"sname",
"busName",
            ),
            links = listOf(
                ScoutLink("contLoc", "Contact Location", "ContactLocation", many = false),
            ),
        ),
        "Tenant" to ScoutNode(
            entity = "Tenant",
            label = "Tenant",
            plural = "Tenants",
            read = "TENANT_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("code", "Tenant Code", ScoutKind.TEXT),
ScoutColumn("status", "Status", ScoutKind.ENUM, options = listOf(ScoutOption("DRAFT", "DRAFT"), ScoutOption("ACTIVE", "ACTIVE"), ScoutOption("SUSPENDED", "SUSPENDED"), ScoutOption("ARCHIVED", "ARCHIVED"), ScoutOption("DELETED", "DELETED"))),
ScoutColumn("twoFactorRequired", "Two-Factor Required", ScoutKind.BOOLEAN),
            ),
            listColumns = listOf(
                "code",
"status",
"soho",
"parentTenant.code",
            ),
            links = listOf(
                ScoutLink("createdBy", "Created By", "AppUser", many = false, picker = appUserPicker),
ScoutLink("soho", "Business", "Soho", many = false),
ScoutLink("parentTenant", "Parent Tenant", "Tenant", many = false, picker = tenantPicker),
ScoutLink("appusers", "Users", "AppUser", many = true),
ScoutLink("tenants", "Tenants", "Tenant", many = true, inverse = "parentTenant"),
            ),
        ),
        "UserGroup" to ScoutNode(
            entity = "UserGroup",
            label = "User Group",
            plural = "User Groups",
            read = "USER_GROUP_READ",
            scoped = true,
            columns = listOf(
                ScoutColumn("code", "Code", ScoutKind.TEXT),
ScoutColumn("name", "Name", ScoutKind.TEXT),
ScoutColumn("twoFactorRequired", "Two-Factor Required", ScoutKind.BOOLEAN),
            ),
            listColumns = listOf(
                "code",
"name",
"twoFactorRequired",
"createdBy",
            ),
            links = listOf(
                ScoutLink("createdBy", "Created By", "AppUser", many = false, picker = appUserPicker),
ScoutLink("appusers", "Users", "AppUser", many = true),
ScoutLink("fcpUserGroupLinks", "Fcp User Group Links", "FcpUserGroupLink", many = true, inverse = "usrGrp"),
ScoutLink("screenUserGroupLinks", "Screen User Group Links", "ScreenUserGroupLink", many = true, inverse = "usrGrp"),
            ),
        ),
        "UserGroupUserLink" to ScoutNode(
            entity = "UserGroupUserLink",
            label = "User Group User Link",
            plural = "User Group User Links",
            read = "USER_GROUP_USER_LINK_READ",
            scoped = true,
            columns = emptyList(),
            listColumns = listOf(
                "usr",
"usrGrp",
            ),
            links = listOf(
                ScoutLink("usr", "Usr", "AppUser", many = false, picker = appUserPicker),
ScoutLink("usrGrp", "User Group", "UserGroup", many = false, picker = userGroupPicker),
            ),
        ),
        "UserTenantLink" to ScoutNode(
            entity = "UserTenantLink",
            label = "User Tenant Link",
            plural = "User Tenant Links",
            read = "USER_TENANT_LINK_READ",
            scoped = true,
            columns = emptyList(),
            listColumns = listOf(
                "user",
            ),
            links = listOf(
                ScoutLink("user", "User", "AppUser", many = false, picker = appUserPicker),
            ),
        ),
    ),
    documents = ScoutDocuments(
        results = """
query ScoutResults(${'$'}query: ScoutQueryInput!, ${'$'}limit: Int!, ${'$'}offset: Int, ${'$'}zone: String) {
  scoutResults(query: ${'$'}query, limit: ${'$'}limit, offset: ${'$'}offset, zone: ${'$'}zone) {
    columns {
      key
      kind
    }
    rows {
      pid
      cells
    }
    totalRows
    offset
    limit
  }
}""".trim(),
        saved = """
query SavedScout(${'$'}pid: ID!) {
  savedScout(pid: ${'$'}pid) {
    pid
    name
    definition
    updatedAt
  }
}""".trim(),
        mine = """
query MyScouts {
  myScouts {
    pid
    name
  }
}""".trim(),
        save = """
mutation SaveScout(${'$'}pid: ID, ${'$'}name: String!, ${'$'}definition: String!) {
  saveScout(pid: ${'$'}pid, name: ${'$'}name, definition: ${'$'}definition) {
    pid
    name
    definition
    updatedAt
  }
}""".trim(),
        delete = """
mutation DeleteScout(${'$'}pid: ID!) {
  deleteScout(pid: ${'$'}pid)
}""".trim(),
    ),
)
}
