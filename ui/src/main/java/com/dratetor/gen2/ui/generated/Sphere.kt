/*
 * Builds a single SphereSpec that describes a graph of entities rooted at Tenant, which is looked
 * up through tenantByCode. The tables and more lists name the entities to start from, and the
 * nodes map holds one SphereNodeType per entity, keyed by the same string as its entity value.
 * Each node defines its display columns, its links to other nodes, the single-record field with
 * the id argument pid, an optional paged search with sort and filter keys, and its edit fields.
 * Every link target and every table entity named here is also a key of the map. The declared type
 * is nullable, yet this initializer always yields a value, so callers still handle null only
 * because of the type.
 */
package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.sphere.SphereColumn
import com.dratetor.gen2.ui.sphere.SphereField
import com.dratetor.gen2.ui.sphere.SphereFormat
import com.dratetor.gen2.ui.sphere.SphereLink
import com.dratetor.gen2.ui.sphere.SphereNodeType
import com.dratetor.gen2.ui.sphere.SpherePaged
import com.dratetor.gen2.ui.sphere.SphereSpec
import com.dratetor.gen2.ui.sphere.SphereTable

/**
 * Sphere spec for the "360" root: the reachable tables, the overlays and the node type of each entity,
 * built lazily on first access.
 */

val sphereSpec: SphereSpec? by lazy { SphereSpec(
    "Sphere360",
    label = "360",
    root = "Tenant",
    rootLookup = "tenantByCode",
    tables = listOf(
        SphereTable("CalendarEventAttendee", listOf("CalendarEventAttendees")),
        SphereTable("CalendarEvent", listOf("Schedule")),
        SphereTable("CompanyMessage", listOf("CompanyChat")),
        SphereTable("UserGroup", listOf("Groups")),
        SphereTable("AppUser", listOf("Users")),
    ),
    more = listOf(
        SphereTable("AuditHeader", emptyList()),
        SphereTable("Report", emptyList()),
    ),
    nodes = mapOf(
        "AppUser" to run {
            // SphereColumn takes an id, a label, a list of value paths, a list of read values and
            // a format. Paths on the entity's own fields, such as username, carry an empty list.
            // Paths that reach through a relation carry the read value of the node they reach, so
            // createdBy.username lists APP_USER_READ (this node's own read) and config.pid lists
            // APP_USER_CONFIG_READ, the read of the AppUserConfig node. Links with true as the
            // fourth argument name a back-reference on the target, and the last argument is that
            // name in upper snake case, for example createdBy becomes CREATED_BY.
            SphereNodeType(
                entity = "AppUser",
                label = "User",
                plural = "Users",
                read = "APP_USER_READ",
                color = "#e63737",
                status = "status",
                text = listOf(SphereColumn("username", "Username", listOf("username"), emptyList(), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("createdBy", "Created By", listOf("createdBy.username"), listOf("APP_USER_READ"), SphereFormat.TEXT), SphereColumn("config", "Config", listOf("config.pid"), listOf("APP_USER_CONFIG_READ"), SphereFormat.TEXT)),
                details = listOf(SphereColumn("username", "Username", listOf("username"), emptyList(), SphereFormat.TEXT), SphereColumn("email", "Email (sign-in)", listOf("email"), emptyList(), SphereFormat.TEXT), SphereColumn("status", "Status", listOf("status"), emptyList(), SphereFormat.ENUM), SphereColumn("twoFactorRequired", "Two-Factor Required", listOf("twoFactorRequired"), emptyList(), SphereFormat.BOOLEAN), SphereColumn("createdBy", "Created By", listOf("createdBy.username"), listOf("APP_USER_READ"), SphereFormat.TEXT), SphereColumn("config", "Config", listOf("config.pid"), listOf("APP_USER_CONFIG_READ"), SphereFormat.TEXT)),
                links = listOf(SphereLink("createdBy", "Created By", "AppUser", false), SphereLink("usergroups", "User Groups", "UserGroup", true, null, "APPUSERS"), SphereLink("tenants", "Tenants", "Tenant", true, null, "APPUSERS"), SphereLink("appUsers", "Users", "AppUser", true, "createdBy", "CREATED_BY"), SphereLink("calendarEvents", "Meeting or events", "CalendarEvent", true, "createdBy", "CREATED_BY"), SphereLink("calendarEventAttendees", "Calendar Event Attendees", "CalendarEventAttendee", true, "createdBy", "CREATED_BY"), SphereLink("companyMessages", "Messages", "CompanyMessage", true, "createdBy", "CREATED_BY"), SphereLink("fcpAppUserLinks", "Fcp App User Links", "FcpAppUserLink", true, "usr", "USR"), SphereLink("tenantsByCreatedBy", "Tenants By Created By", "Tenant", true, "createdBy", "CREATED_BY"), SphereLink("userGroupsByCreatedBy", "User Groups By Created By", "UserGroup", true, "createdBy", "CREATED_BY")),
                singleField = "appUser",
                idArg = "pid",
                paged = SpherePaged(field = "searchAppUsers", argName = "request", argType = "AppUserSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("username" to "USERNAME", "email" to "EMAIL", "status" to "STATUS", "twoFactorRequired" to "TWO_FACTOR_REQUIRED", "lck" to "LCK"), filterBy = mapOf("username" to "USERNAME", "email" to "EMAIL", "status" to "STATUS", "twoFactorRequired" to "TWO_FACTOR_REQUIRED", "lck" to "LCK")),
                fields = listOf(SphereField("username", "Username", "text"), SphereField("email", "Email (sign-in)", "text"), SphereField("status", "Status", "select", listOf("DRAFT", "ACTIVE", "SUSPENDED", "ARCHIVED", "DELETED")), SphereField("twoFactorRequired", "Two-Factor Required", "checkbox"), SphereField("lck", "Lck", "number")),
            )
        },
        "AppUserConfig" to run {
            // Here paged is null and fields is empty, unlike UserGroupUserLink further down, which
            // keeps a paged entry with empty maps. Caption and details hold the same two columns.
            // The read value APP_USER_CONFIG_READ is the one that AppUser's config column requires
            // for config.pid, so access to that column follows this node's read. The id and single
            // field follow the same pattern as every other node: pid and the lower-camel entity
            // name.
            SphereNodeType(
                entity = "AppUserConfig",
                label = "App User Config",
                plural = "App User Configs",
                read = "APP_USER_CONFIG_READ",
                color = "#37e66a",
                status = null,
                text = listOf(SphereColumn("pid", "Pid", listOf("pid"), emptyList(), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("theme", "Theme", listOf("theme"), emptyList(), SphereFormat.NUMBER), SphereColumn("expertMode", "Expert Mode", listOf("expertMode"), emptyList(), SphereFormat.BOOLEAN)),
                details = listOf(SphereColumn("theme", "Theme", listOf("theme"), emptyList(), SphereFormat.NUMBER), SphereColumn("expertMode", "Expert Mode", listOf("expertMode"), emptyList(), SphereFormat.BOOLEAN)),
                links = emptyList(),
                singleField = "appUserConfig",
                idArg = "pid",
                paged = null,
                fields = emptyList(),
            )
        },
        "AuditHeader" to run {
            // The text column combines two paths, and its id joins their names with a dot, giving
            // tstamp.entity. In the paged block, orderBy and filterBy hold the same key set, and
            // each field name maps to its upper snake form, for example refPid to REF_PID and
            // actorKind to ACTOR_KIND. Every key also appears among the fields. The auditLines
            // link names auhd as its back-reference, and AuditLine declares a single link of that
            // name back to this node.
            SphereNodeType(
                entity = "AuditHeader",
                label = "Audit Header",
                plural = "Audit Headers",
                read = "AUDIT_HEADER_READ",
                color = "#9d37e6",
                status = null,
                text = listOf(SphereColumn("tstamp.entity", "When", listOf("tstamp", "entity"), emptyList(), SphereFormat.DATETIME)),
                caption = listOf(SphereColumn("action", "Action", listOf("action"), emptyList(), SphereFormat.ENUM), SphereColumn("refPid", "Record ID", listOf("refPid"), emptyList(), SphereFormat.TEXT)),
                details = listOf(SphereColumn("tstamp", "When", listOf("tstamp"), emptyList(), SphereFormat.DATETIME), SphereColumn("action", "Action", listOf("action"), emptyList(), SphereFormat.ENUM), SphereColumn("entity", "Record", listOf("entity"), emptyList(), SphereFormat.TEXT), SphereColumn("refPid", "Record ID", listOf("refPid"), emptyList(), SphereFormat.TEXT), SphereColumn("actor", "By", listOf("actor"), emptyList(), SphereFormat.TEXT), SphereColumn("actorKind", "By Whom", listOf("actorKind"), emptyList(), SphereFormat.TEXT)),
                links = listOf(SphereLink("auditLines", "Changes", "AuditLine", true, "auhd", "AUHD")),
                singleField = "auditHeader",
                idArg = "pid",
                paged = SpherePaged(field = "searchAuditHeaders", argName = "request", argType = "AuditHeaderSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("tstamp" to "TSTAMP", "txn" to "TXN", "action" to "ACTION", "entity" to "ENTITY", "refPid" to "REF_PID", "actorKind" to "ACTOR_KIND", "actor" to "ACTOR", "actorPid" to "ACTOR_PID", "via" to "VIA"), filterBy = mapOf("tstamp" to "TSTAMP", "txn" to "TXN", "action" to "ACTION", "entity" to "ENTITY", "refPid" to "REF_PID", "actorKind" to "ACTOR_KIND", "actor" to "ACTOR", "actorPid" to "ACTOR_PID", "via" to "VIA")),
                fields = listOf(SphereField("tstamp", "When", "datetime"), SphereField("txn", "Save", "text"), SphereField("action", "Action", "select", listOf("CREATE", "READ", "UPDATE", "DELETE", "POST", "DRAFT")), SphereField("entity", "Record", "text"), SphereField("refPid", "Record ID", "text"), SphereField("actorKind", "By Whom", "text"), SphereField("actor", "By", "text"), SphereField("actorPid", "By ID", "text"), SphereField("via", "Via", "text")),
            )
        },
        "AuditLine" to run {
            // Sort and filter keys can reach into the parent header. A dot in the path becomes a
            // double underscore, so auhd.tstamp maps to AUHD__TSTAMP, while a camel-case step such
            // as oldValue maps to OLD_VALUE with a single underscore. The three auhd columns list
            // AUDIT_HEADER_READ, which is the read value of the AuditHeader node. The fields list
            // only holds this node's own three columns, so the auhd keys can be sorted and
            // filtered but are not edit fields.
            SphereNodeType(
                entity = "AuditLine",
                label = "Audit Line",
                plural = "Audit Lines",
                read = "AUDIT_LINE_READ",
                color = "#e6d137",
                status = null,
                text = listOf(SphereColumn("field", "Field", listOf("field"), emptyList(), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("auhd.tstamp", "When", listOf("auhd.tstamp"), listOf("AUDIT_HEADER_READ"), SphereFormat.DATETIME), SphereColumn("auhd.entity", "Record", listOf("auhd.entity"), listOf("AUDIT_HEADER_READ"), SphereFormat.TEXT)),
                details = listOf(SphereColumn("auhd.tstamp", "When", listOf("auhd.tstamp"), listOf("AUDIT_HEADER_READ"), SphereFormat.DATETIME), SphereColumn("auhd.entity", "Record", listOf("auhd.entity"), listOf("AUDIT_HEADER_READ"), SphereFormat.TEXT), SphereColumn("field", "Field", listOf("field"), emptyList(), SphereFormat.TEXT), SphereColumn("oldValue", "From", listOf("oldValue"), emptyList(), SphereFormat.TEXT), SphereColumn("newValue", "To", listOf("newValue"), emptyList(), SphereFormat.TEXT), SphereColumn("auhd.actor", "By", listOf("auhd.actor"), listOf("AUDIT_HEADER_READ"), SphereFormat.TEXT)),
                links = listOf(SphereLink("auhd", "Change", "AuditHeader", false)),
                singleField = "auditLine",
                idArg = "pid",
                paged = SpherePaged(field = "searchAuditLines", argName = "request", argType = "AuditLineSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("field" to "FIELD", "oldValue" to "OLD_VALUE", "newValue" to "NEW_VALUE", "auhd.tstamp" to "AUHD__TSTAMP", "auhd.entity" to "AUHD__ENTITY", "auhd.actor" to "AUHD__ACTOR"), filterBy = mapOf("field" to "FIELD", "oldValue" to "OLD_VALUE", "newValue" to "NEW_VALUE", "auhd.tstamp" to "AUHD__TSTAMP", "auhd.entity" to "AUHD__ENTITY", "auhd.actor" to "AUHD__ACTOR")),
                fields = listOf(SphereField("field", "Field", "text"), SphereField("oldValue", "From", "text"), SphereField("newValue", "To", "text")),
            )
        },
        "CalendarEvent" to run {
            // The node's label is the singular form, and the plural is reused by AppUser's
            // calendarEvents link label. Description is shown as a TEXT column but edited with a
            // textarea field, because the display format and the edit kind are set separately. The
            // attendee link's back-reference calendarEvent becomes CALENDAR_EVENT, and
            // CalendarEventAttendee declares a single link of that name. CALENDAR_EVENT_READ is
            // also what the attendee's calendarEvent.title column requires.
            SphereNodeType(
                entity = "CalendarEvent",
                label = "Meeting or event",
                plural = "Meeting or events",
                read = "CALENDAR_EVENT_READ",
                color = "#37c9e6",
                status = null,
                text = listOf(SphereColumn("title", "Title", listOf("title"), emptyList(), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("kind", "Kind", listOf("kind"), emptyList(), SphereFormat.TEXT), SphereColumn("location", "Location", listOf("location"), emptyList(), SphereFormat.TEXT)),
                details = listOf(SphereColumn("title", "Title", listOf("title"), emptyList(), SphereFormat.TEXT), SphereColumn("kind", "Kind", listOf("kind"), emptyList(), SphereFormat.TEXT), SphereColumn("startsAt", "Starts", listOf("startsAt"), emptyList(), SphereFormat.DATETIME), SphereColumn("endsAt", "Ends", listOf("endsAt"), emptyList(), SphereFormat.DATETIME), SphereColumn("location", "Location", listOf("location"), emptyList(), SphereFormat.TEXT), SphereColumn("description", "Description", listOf("description"), emptyList(), SphereFormat.TEXT)),
                links = listOf(SphereLink("createdBy", "Created By", "AppUser", false), SphereLink("calendarEventAttendees", "Calendar Event Attendees", "CalendarEventAttendee", true, "calendarEvent", "CALENDAR_EVENT")),
                singleField = "calendarEvent",
                idArg = "pid",
                paged = SpherePaged(field = "searchCalendarEvents", argName = "request", argType = "CalendarEventSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("title" to "TITLE", "kind" to "KIND", "startsAt" to "STARTS_AT", "endsAt" to "ENDS_AT", "location" to "LOCATION", "description" to "DESCRIPTION", "lck" to "LCK"), filterBy = mapOf("title" to "TITLE", "kind" to "KIND", "startsAt" to "STARTS_AT", "endsAt" to "ENDS_AT", "location" to "LOCATION", "description" to "DESCRIPTION", "lck" to "LCK")),
                fields = listOf(SphereField("title", "Title", "text"), SphereField("kind", "Kind", "text"), SphereField("startsAt", "Starts", "datetime"), SphereField("endsAt", "Ends", "datetime"), SphereField("location", "Location", "text"), SphereField("description", "Description", "textarea"), SphereField("lck", "Lck", "number")),
            )
        },
        "CalendarEventAttendee" to run {
            // Both caption columns reach through relations. Each uses the relation name as its id
            // and a deeper path as its value: the calendarEvent id with calendarEvent.title, and
            // the createdBy id with createdBy.username. Each lists the target's read value. The
            // node has single links only, and both targets, AppUser and CalendarEvent, declare a
            // link back to this node with true as the fourth argument. The lck key appears in
            // fields and in the sort and filter maps but in no display column.
            SphereNodeType(
                entity = "CalendarEventAttendee",
                label = "Calendar Event Attendee",
                plural = "Calendar Event Attendees",
                read = "CALENDAR_EVENT_ATTENDEE_READ",
                color = "#e63796",
                status = null,
                text = listOf(SphereColumn("name", "Name", listOf("name"), emptyList(), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("createdBy", "Created By", listOf("createdBy.username"), listOf("APP_USER_READ"), SphereFormat.TEXT), SphereColumn("calendarEvent", "Calendar Event", listOf("calendarEvent.title"), listOf("CALENDAR_EVENT_READ"), SphereFormat.TEXT)),
                details = listOf(SphereColumn("name", "Name", listOf("name"), emptyList(), SphereFormat.TEXT), SphereColumn("email", "Email", listOf("email"), emptyList(), SphereFormat.TEXT), SphereColumn("createdBy", "Created By", listOf("createdBy.username"), listOf("APP_USER_READ"), SphereFormat.TEXT), SphereColumn("calendarEvent", "Calendar Event", listOf("calendarEvent.title"), listOf("CALENDAR_EVENT_READ"), SphereFormat.TEXT)),
                links = listOf(SphereLink("createdBy", "Created By", "AppUser", false), SphereLink("calendarEvent", "Meeting or event", "CalendarEvent", false)),
                singleField = "calendarEventAttendee",
                idArg = "pid",
                paged = SpherePaged(field = "searchCalendarEventAttendees", argName = "request", argType = "CalendarEventAttendeeSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("name" to "NAME", "email" to "EMAIL", "lck" to "LCK"), filterBy = mapOf("name" to "NAME", "email" to "EMAIL", "lck" to "LCK")),
                fields = listOf(SphereField("name", "Name", "text"), SphereField("email", "Email", "text"), SphereField("lck", "Lck", "number")),
            )
        },
        "CompanyMessage" to run {
            // The tables list reaches this entity under CompanyChat. AppUser's companyMessages
            // link points here with createdBy as its back-reference, and that matches the single
            // createdBy link declared below. The body is a TEXT column but a textarea field.
            // PostedAt is DATETIME as a column and datetime as a field, and it also appears in the
            // caption, so it shows in both caption and details.
            SphereNodeType(
                entity = "CompanyMessage",
                label = "Message",
                plural = "Messages",
                read = "COMPANY_MESSAGE_READ",
                color = "#63e637",
                status = null,
                text = listOf(SphereColumn("body", "Body", listOf("body"), emptyList(), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("createdBy", "Created By", listOf("createdBy.username"), listOf("APP_USER_READ"), SphereFormat.TEXT), SphereColumn("postedAt", "Posted", listOf("postedAt"), emptyList(), SphereFormat.DATETIME)),
                details = listOf(SphereColumn("body", "Body", listOf("body"), emptyList(), SphereFormat.TEXT), SphereColumn("postedAt", "Posted", listOf("postedAt"), emptyList(), SphereFormat.DATETIME), SphereColumn("createdBy", "Created By", listOf("createdBy.username"), listOf("APP_USER_READ"), SphereFormat.TEXT)),
                links = listOf(SphereLink("createdBy", "Created By", "AppUser", false)),
                singleField = "companyMessage",
                idArg = "pid",
                paged = SpherePaged(field = "searchCompanyMessages", argName = "request", argType = "CompanyMessageSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("body" to "BODY", "postedAt" to "POSTED_AT", "lck" to "LCK"), filterBy = mapOf("body" to "BODY", "postedAt" to "POSTED_AT", "lck" to "LCK")),
                fields = listOf(SphereField("body", "Body", "textarea"), SphereField("postedAt", "Posted", "datetime"), SphereField("lck", "Lck", "number")),
            )
        },
        "ContactLocation" to run {
            // Like AppUserConfig, this node has no links, no paged search and no edit fields, so
            // it only describes how a single record is fetched and displayed. The email column
            // appears in both caption and details, with the same id, path and format in each. The
            // node still carries a distinct color and its own read value, just like the nodes that
            // do have searches.
            SphereNodeType(
                entity = "ContactLocation",
                label = "Contact Location",
                plural = "Contact Locations",
                read = "CONTACT_LOCATION_READ",
                color = "#3f37e6",
                status = null,
                text = listOf(SphereColumn("name", "Name", listOf("name"), emptyList(), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("email", "Email", listOf("email"), emptyList(), SphereFormat.TEXT)),
                details = listOf(SphereColumn("name", "Name", listOf("name"), emptyList(), SphereFormat.TEXT), SphereColumn("email", "Email", listOf("email"), emptyList(), SphereFormat.TEXT)),
                links = emptyList(),
                singleField = "contactLocation",
                idArg = "pid",
                paged = null,
                fields = emptyList(),
            )
        },
        "FcpAppUserLink" to run {
            // The same path is stored under two ids. The text column uses the full path
            // usr.username as its id, while the details column uses usr. Column ids therefore
            // repeat across the text, caption and details groups, and they are not unique within a
            // node. Sorting and filtering are limited to revoked. AppUser reaches this node
            // through the back-reference usr, and FunctionCheckpoint reaches it through fcp, both
            // of which are single links declared below.
            SphereNodeType(
                entity = "FcpAppUserLink",
                label = "Fcp App User Link",
                plural = "Fcp App User Links",
                read = "FCP_APP_USER_LINK_READ",
                color = "#e67237",
                status = null,
                text = listOf(SphereColumn("usr.username", "Usr Username", listOf("usr.username"), listOf("APP_USER_READ"), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("fcp", "Fcp", listOf("fcp.code"), listOf("FUNCTION_CHECKPOINT_READ"), SphereFormat.TEXT), SphereColumn("revoked", "Revoked", listOf("revoked"), emptyList(), SphereFormat.BOOLEAN)),
                details = listOf(SphereColumn("revoked", "Revoked", listOf("revoked"), emptyList(), SphereFormat.BOOLEAN), SphereColumn("usr", "Usr", listOf("usr.username"), listOf("APP_USER_READ"), SphereFormat.TEXT), SphereColumn("fcp", "Fcp", listOf("fcp.code"), listOf("FUNCTION_CHECKPOINT_READ"), SphereFormat.TEXT)),
                links = listOf(SphereLink("usr", "Usr", "AppUser", false), SphereLink("fcp", "Function Checkpoint", "FunctionCheckpoint", false)),
                singleField = "fcpAppUserLink",
                idArg = "pid",
                paged = SpherePaged(field = "searchFcpAppUserLinks", argName = "request", argType = "FcpAppUserLinkSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("revoked" to "REVOKED"), filterBy = mapOf("revoked" to "REVOKED")),
                fields = listOf(SphereField("revoked", "Revoked", "checkbox")),
            )
        },
        "FcpUserGroupLink" to run {
            // This node mirrors FcpAppUserLink, with usrGrp in place of usr. The usrGrp column
            // lists USER_GROUP_READ, the read value of the UserGroup node, and fcp.code lists
            // FUNCTION_CHECKPOINT_READ. UserGroup's link to this node names usrGrp as its
            // back-reference with USR_GRP as the upper snake form. The camel step from usr to Grp
            // becomes one underscore.
            SphereNodeType(
                entity = "FcpUserGroupLink",
                label = "Fcp User Group Link",
                plural = "Fcp User Group Links",
                read = "FCP_USER_GROUP_LINK_READ",
                color = "#37e6a5",
                status = null,
                text = listOf(SphereColumn("fcp.code", "Fcp Code", listOf("fcp.code"), listOf("FUNCTION_CHECKPOINT_READ"), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("usrGrp", "Usr Grp", listOf("usrGrp.code"), listOf("USER_GROUP_READ"), SphereFormat.TEXT), SphereColumn("revoked", "Revoked", listOf("revoked"), emptyList(), SphereFormat.BOOLEAN)),
                details = listOf(SphereColumn("revoked", "Revoked", listOf("revoked"), emptyList(), SphereFormat.BOOLEAN), SphereColumn("fcp", "Fcp", listOf("fcp.code"), listOf("FUNCTION_CHECKPOINT_READ"), SphereFormat.TEXT), SphereColumn("usrGrp", "Usr Grp", listOf("usrGrp.code"), listOf("USER_GROUP_READ"), SphereFormat.TEXT)),
                links = listOf(SphereLink("fcp", "Function Checkpoint", "FunctionCheckpoint", false), SphereLink("usrGrp", "User Group", "UserGroup", false)),
                singleField = "fcpUserGroupLink",
                idArg = "pid",
                paged = SpherePaged(field = "searchFcpUserGroupLinks", argName = "request", argType = "FcpUserGroupLinkSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("revoked" to "REVOKED"), filterBy = mapOf("revoked" to "REVOKED")),
                fields = listOf(SphereField("revoked", "Revoked", "checkbox")),
            )
        },
        "FunctionCheckpoint" to run {
            // All three links have true as their fourth argument and fcp as their back-reference
            // with FCP. FcpAppUserLink, FcpUserGroupLink and ScreenUserGroupLink each declare a
            // single fcp link back to this node. The type column is NUMBER and its edit field is
            // number, so the display format and the edit kind agree here. FUNCTION_CHECKPOINT_READ
            // is the value that the fcp.code columns on those three nodes require.
            SphereNodeType(
                entity = "FunctionCheckpoint",
                label = "Function Checkpoint",
                plural = "Function Checkpoints",
                read = "FUNCTION_CHECKPOINT_READ",
                color = "#d837e6",
                status = null,
                text = listOf(SphereColumn("code", "Code", listOf("code"), emptyList(), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("name", "Name", listOf("name"), emptyList(), SphereFormat.TEXT)),
                details = listOf(SphereColumn("code", "Code", listOf("code"), emptyList(), SphereFormat.TEXT), SphereColumn("name", "Name", listOf("name"), emptyList(), SphereFormat.TEXT), SphereColumn("type", "Type", listOf("type"), emptyList(), SphereFormat.NUMBER)),
                links = listOf(SphereLink("fcpAppUserLinks", "Fcp App User Links", "FcpAppUserLink", true, "fcp", "FCP"), SphereLink("fcpUserGroupLinks", "Fcp User Group Links", "FcpUserGroupLink", true, "fcp", "FCP"), SphereLink("screenUserGroupLinks", "Screen User Group Links", "ScreenUserGroupLink", true, "fcp", "FCP")),
                singleField = "functionCheckpoint",
                idArg = "pid",
                paged = SpherePaged(field = "searchFunctionCheckpoints", argName = "request", argType = "FunctionCheckpointSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("code" to "CODE", "name" to "NAME", "type" to "TYPE", "lck" to "LCK"), filterBy = mapOf("code" to "CODE", "name" to "NAME", "type" to "TYPE", "lck" to "LCK")),
                fields = listOf(SphereField("code", "Code", "text"), SphereField("name", "Name", "text"), SphereField("type", "Type", "number"), SphereField("lck", "Lck", "number")),
            )
        },
        "Report" to run {
            // This entity sits in the more list with an empty list as its second argument, unlike
            // the five tables entries. Its two links both use report as their back-reference with
            // REPORT, and ReportParam and ReportSection each declare a single report link. The
            // keys rootEntity and overlayRef map to ROOT_ENTITY and OVERLAY_REF, following the
            // camel-to-upper-snake rule used across the paged blocks.
            SphereNodeType(
                entity = "Report",
                label = "Report",
                plural = "Reports",
                read = "REPORT_READ",
                color = "#c2e637",
                status = null,
                text = listOf(SphereColumn("code", "Code", listOf("code"), emptyList(), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("label", "Label", listOf("label"), emptyList(), SphereFormat.TEXT), SphereColumn("rootEntity", "Root Entity", listOf("rootEntity"), emptyList(), SphereFormat.TEXT)),
                details = listOf(SphereColumn("code", "Code", listOf("code"), emptyList(), SphereFormat.TEXT), SphereColumn("label", "Label", listOf("label"), emptyList(), SphereFormat.TEXT), SphereColumn("rootEntity", "Root Entity", listOf("rootEntity"), emptyList(), SphereFormat.TEXT), SphereColumn("overlayRef", "Overlay Ref", listOf("overlayRef"), emptyList(), SphereFormat.TEXT)),
                links = listOf(SphereLink("reportParams", "Report Params", "ReportParam", true, "report", "REPORT"), SphereLink("reportSections", "Report Sections", "ReportSection", true, "report", "REPORT")),
                singleField = "report",
                idArg = "pid",
                paged = SpherePaged(field = "searchReports", argName = "request", argType = "ReportSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("code" to "CODE", "label" to "LABEL", "rootEntity" to "ROOT_ENTITY", "overlayRef" to "OVERLAY_REF", "lck" to "LCK"), filterBy = mapOf("code" to "CODE", "label" to "LABEL", "rootEntity" to "ROOT_ENTITY", "overlayRef" to "OVERLAY_REF", "lck" to "LCK")),
                fields = listOf(SphereField("code", "Code", "text"), SphereField("label", "Label", "text"), SphereField("rootEntity", "Root Entity", "text"), SphereField("overlayRef", "Overlay Ref", "text"), SphereField("lck", "Lck", "number")),
            )
        },
        "ReportColumn" to run {
            // The fields list, orderBy and filterBy all include format and aggregate, yet neither
            // appears in caption or details. The set of values that can be edited, sorted and
            // filtered is therefore wider than the set that is displayed. The node's only link
            // points up to ReportSection, and ReportSection points back down with the
            // back-reference reportSection, written as REPORT_SECTION. Seq and width are NUMBER
            // columns with number fields.
            SphereNodeType(
                entity = "ReportColumn",
                label = "Report Column",
                plural = "Report Columns",
                read = "REPORT_COLUMN_READ",
                color = "#378fe6",
                status = null,
                text = listOf(SphereColumn("name", "Name", listOf("name"), emptyList(), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("fieldPath", "Field Path", listOf("fieldPath"), emptyList(), SphereFormat.TEXT), SphereColumn("label", "Label", listOf("label"), emptyList(), SphereFormat.TEXT)),
                details = listOf(SphereColumn("seq", "Seq", listOf("seq"), emptyList(), SphereFormat.NUMBER), SphereColumn("name", "Name", listOf("name"), emptyList(), SphereFormat.TEXT), SphereColumn("fieldPath", "Field Path", listOf("fieldPath"), emptyList(), SphereFormat.TEXT), SphereColumn("label", "Label", listOf("label"), emptyList(), SphereFormat.TEXT), SphereColumn("width", "Width", listOf("width"), emptyList(), SphereFormat.NUMBER), SphereColumn("align", "Align", listOf("align"), emptyList(), SphereFormat.TEXT)),
                links = listOf(SphereLink("reportSection", "Report Section", "ReportSection", false)),
                singleField = "reportColumn",
                idArg = "pid",
                paged = SpherePaged(field = "searchReportColumns", argName = "request", argType = "ReportColumnSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("seq" to "SEQ", "name" to "NAME", "fieldPath" to "FIELD_PATH", "label" to "LABEL", "width" to "WIDTH", "align" to "ALIGN", "format" to "FORMAT", "aggregate" to "AGGREGATE", "lck" to "LCK"), filterBy = mapOf("seq" to "SEQ", "name" to "NAME", "fieldPath" to "FIELD_PATH", "label" to "LABEL", "width" to "WIDTH", "align" to "ALIGN", "format" to "FORMAT", "aggregate" to "AGGREGATE", "lck" to "LCK")),
                fields = listOf(SphereField("seq", "Seq", "number"), SphereField("name", "Name", "text"), SphereField("fieldPath", "Field Path", "text"), SphereField("label", "Label", "text"), SphereField("width", "Width", "number"), SphereField("align", "Align", "text"), SphereField("format", "Format", "text"), SphereField("aggregate", "Aggregate", "text"), SphereField("lck", "Lck", "number")),
            )
        },
        "ReportParam" to run {
            // Required and dflt appear as fields and as sort and filter keys but not as columns.
            // Required is a checkbox, and dflt is edited as text and maps to DFLT. TargetEntity
            // and boundPath map to TARGET_ENTITY and BOUND_PATH. The single report link matches
            // the back-reference report on Report's reportParams link. The caption combines label
            // and kind, and both are TEXT.
            SphereNodeType(
                entity = "ReportParam",
                label = "Report Param",
                plural = "Report Params",
                read = "REPORT_PARAM_READ",
                color = "#e6375b",
                status = null,
                text = listOf(SphereColumn("name", "Name", listOf("name"), emptyList(), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("label", "Label", listOf("label"), emptyList(), SphereFormat.TEXT), SphereColumn("kind", "Kind", listOf("kind"), emptyList(), SphereFormat.TEXT)),
                details = listOf(SphereColumn("seq", "Seq", listOf("seq"), emptyList(), SphereFormat.NUMBER), SphereColumn("name", "Name", listOf("name"), emptyList(), SphereFormat.TEXT), SphereColumn("label", "Label", listOf("label"), emptyList(), SphereFormat.TEXT), SphereColumn("kind", "Kind", listOf("kind"), emptyList(), SphereFormat.TEXT), SphereColumn("targetEntity", "Target Entity", listOf("targetEntity"), emptyList(), SphereFormat.TEXT), SphereColumn("boundPath", "Bound Path", listOf("boundPath"), emptyList(), SphereFormat.TEXT)),
                links = listOf(SphereLink("report", "Report", "Report", false)),
                singleField = "reportParam",
                idArg = "pid",
                paged = SpherePaged(field = "searchReportParams", argName = "request", argType = "ReportParamSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("seq" to "SEQ", "name" to "NAME", "label" to "LABEL", "kind" to "KIND", "targetEntity" to "TARGET_ENTITY", "boundPath" to "BOUND_PATH", "required" to "REQUIRED", "dflt" to "DFLT", "lck" to "LCK"), filterBy = mapOf("seq" to "SEQ", "name" to "NAME", "label" to "LABEL", "kind" to "KIND", "targetEntity" to "TARGET_ENTITY", "boundPath" to "BOUND_PATH", "required" to "REQUIRED", "dflt" to "DFLT", "lck" to "LCK")),
                fields = listOf(SphereField("seq", "Seq", "number"), SphereField("name", "Name", "text"), SphereField("label", "Label", "text"), SphereField("kind", "Kind", "text"), SphereField("targetEntity", "Target Entity", "text"), SphereField("boundPath", "Bound Path", "text"), SphereField("required", "Required", "checkbox"), SphereField("dflt", "Dflt", "text"), SphereField("lck", "Lck", "number")),
            )
        },
        "ReportSection" to run {
            // This node sits in the middle of the Report chain. A single report link points up,
            // and a reportColumns link with true as the fourth argument points down, using the
            // back-reference reportSection. The report caption and details column shows
            // report.code and lists REPORT_READ, the read value of the Report node. The text
            // column is label, so its value also appears in the caption's neighbour details list
            // alongside seq, overPath and groupBy.
            SphereNodeType(
                entity = "ReportSection",
                label = "Report Section",
                plural = "Report Sections",
                read = "REPORT_SECTION_READ",
                color = "#37e646",
                status = null,
                text = listOf(SphereColumn("label", "Label", listOf("label"), emptyList(), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("report", "Report", listOf("report.code"), listOf("REPORT_READ"), SphereFormat.TEXT), SphereColumn("overPath", "Over Path", listOf("overPath"), emptyList(), SphereFormat.TEXT)),
                details = listOf(SphereColumn("seq", "Seq", listOf("seq"), emptyList(), SphereFormat.NUMBER), SphereColumn("label", "Label", listOf("label"), emptyList(), SphereFormat.TEXT), SphereColumn("overPath", "Over Path", listOf("overPath"), emptyList(), SphereFormat.TEXT), SphereColumn("groupBy", "Group By", listOf("groupBy"), emptyList(), SphereFormat.TEXT), SphereColumn("report", "Report", listOf("report.code"), listOf("REPORT_READ"), SphereFormat.TEXT)),
                links = listOf(SphereLink("report", "Report", "Report", false), SphereLink("reportColumns", "Report Columns", "ReportColumn", true, "reportSection", "REPORT_SECTION")),
                singleField = "reportSection",
                idArg = "pid",
                paged = SpherePaged(field = "searchReportSections", argName = "request", argType = "ReportSectionSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("seq" to "SEQ", "label" to "LABEL", "overPath" to "OVER_PATH", "groupBy" to "GROUP_BY", "lck" to "LCK"), filterBy = mapOf("seq" to "SEQ", "label" to "LABEL", "overPath" to "OVER_PATH", "groupBy" to "GROUP_BY", "lck" to "LCK")),
                fields = listOf(SphereField("seq", "Seq", "number"), SphereField("label", "Label", "text"), SphereField("overPath", "Over Path", "text"), SphereField("groupBy", "Group By", "text"), SphereField("lck", "Lck", "number")),
            )
        },
        "ScreenUserGroupLink" to run {
            // Level is a TEXT column and a text edit field, and only level and lck can be sorted
            // or filtered. FunctionCheckpoint reaches this node through the back-reference fcp,
            // and UserGroup reaches it through usrGrp. Both match the two single links declared
            // below. The caption shows only fcp.code, while details add usrGrp.code, each with the
            // read value of the node it reaches.
            SphereNodeType(
                entity = "ScreenUserGroupLink",
                label = "Screen User Group Link",
                plural = "Screen User Group Links",
                read = "SCREEN_USER_GROUP_LINK_READ",
                color = "#7937e6",
                status = null,
                text = listOf(SphereColumn("level", "Level", listOf("level"), emptyList(), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("fcp", "Fcp", listOf("fcp.code"), listOf("FUNCTION_CHECKPOINT_READ"), SphereFormat.TEXT)),
                details = listOf(SphereColumn("level", "Level", listOf("level"), emptyList(), SphereFormat.TEXT), SphereColumn("fcp", "Fcp", listOf("fcp.code"), listOf("FUNCTION_CHECKPOINT_READ"), SphereFormat.TEXT), SphereColumn("usrGrp", "Usr Grp", listOf("usrGrp.code"), listOf("USER_GROUP_READ"), SphereFormat.TEXT)),
                links = listOf(SphereLink("fcp", "Function Checkpoint", "FunctionCheckpoint", false), SphereLink("usrGrp", "User Group", "UserGroup", false)),
                singleField = "screenUserGroupLink",
                idArg = "pid",
                paged = SpherePaged(field = "searchScreenUserGroupLinks", argName = "request", argType = "ScreenUserGroupLinkSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("level" to "LEVEL", "lck" to "LCK"), filterBy = mapOf("level" to "LEVEL", "lck" to "LCK")),
                fields = listOf(SphereField("level", "Level", "text"), SphereField("lck", "Lck", "number")),
            )
        },
        "Soho" to run {
            // The text column joins three paths, fname, sname and busName, and its id joins them
            // with dots. Its label names only the first path. Tenant's soho column uses the same
            // three paths prefixed with soho. and lists SOHO_READ, which is this node's read
            // value. With an empty caption, no links and a null paged search, this node is
            // display-only.
            SphereNodeType(
                entity = "Soho",
                label = "Soho",
                plural = "Sohos",
                read = "SOHO_READ",
                color = "#e6ac37",
                status = null,
                text = listOf(SphereColumn("fname.sname.busName", "First Name", listOf("fname", "sname", "busName"), emptyList(), SphereFormat.TEXT)),
                caption = emptyList(),
                details = listOf(SphereColumn("fname", "First Name", listOf("fname"), emptyList(), SphereFormat.TEXT), SphereColumn("sname", "Surname", listOf("sname"), emptyList(), SphereFormat.TEXT), SphereColumn("busName", "Trading Name", listOf("busName"), emptyList(), SphereFormat.TEXT)),
                links = emptyList(),
                singleField = "soho",
                idArg = "pid",
                paged = null,
                fields = emptyList(),
            )
        },
        "Tenant" to run {
            // Tenant is the spec's root, and like AppUser it sets status to the status field, with
            // the same five select options. It links to itself in both directions: a single
            // parentTenant link and a tenants link whose back-reference parentTenant becomes
            // PARENT_TENANT. The sort key parentTenant.code maps to PARENT_TENANT__CODE. The
            // appusers link has a null back-reference and TENANTS, the upper-case name of
            // AppUser's paired tenants link, which in turn carries APPUSERS. TwoFactorRequired can
            // be edited and sorted but is not shown in details.
            SphereNodeType(
                entity = "Tenant",
                label = "Tenant",
                plural = "Tenants",
                read = "TENANT_READ",
                color = "#37e6df",
                status = "status",
                text = listOf(SphereColumn("code", "Tenant Code", listOf("code"), emptyList(), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("soho", "Business", listOf("soho.fname", "soho.sname", "soho.busName"), listOf("SOHO_READ"), SphereFormat.TEXT), SphereColumn("parentTenant.code", "Parent Tenant Tenant Code", listOf("parentTenant.code"), listOf("TENANT_READ"), SphereFormat.TEXT)),
                details = listOf(SphereColumn("code", "Tenant Code", listOf("code"), emptyList(), SphereFormat.TEXT), SphereColumn("status", "Status", listOf("status"), emptyList(), SphereFormat.ENUM), SphereColumn("soho", "Business", listOf("soho.fname", "soho.sname", "soho.busName"), listOf("SOHO_READ"), SphereFormat.TEXT), SphereColumn("parentTenant.code", "Parent Tenant Tenant Code", listOf("parentTenant.code"), listOf("TENANT_READ"), SphereFormat.TEXT)),
                links = listOf(SphereLink("createdBy", "Created By", "AppUser", false), SphereLink("parentTenant", "Parent Tenant", "Tenant", false), SphereLink("appusers", "Users", "AppUser", true, null, "TENANTS"), SphereLink("tenants", "Tenants", "Tenant", true, "parentTenant", "PARENT_TENANT")),
                singleField = "tenant",
                idArg = "pid",
                paged = SpherePaged(field = "searchTenants", argName = "request", argType = "TenantSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("code" to "CODE", "status" to "STATUS", "twoFactorRequired" to "TWO_FACTOR_REQUIRED", "lck" to "LCK", "parentTenant.code" to "PARENT_TENANT__CODE"), filterBy = mapOf("code" to "CODE", "status" to "STATUS", "twoFactorRequired" to "TWO_FACTOR_REQUIRED", "lck" to "LCK", "parentTenant.code" to "PARENT_TENANT__CODE")),
                fields = listOf(SphereField("code", "Tenant Code", "text"), SphereField("status", "Status", "select", listOf("DRAFT", "ACTIVE", "SUSPENDED", "ARCHIVED", "DELETED")), SphereField("twoFactorRequired", "Two-Factor Required", "checkbox"), SphereField("lck", "Lck", "number")),
            )
        },
        "UserGroup" to run {
            // The appusers link pairs with AppUser's usergroups link. Each has a null
            // back-reference, and each carries the upper-case name of the other: USERGROUPS here
            // and APPUSERS on AppUser. The other two links use usrGrp, written as USR_GRP, which
            // matches the single usrGrp link declared on FcpUserGroupLink and on
            // ScreenUserGroupLink. Every non-empty read list on this node's columns is
            // APP_USER_READ, for the createdBy column.
            SphereNodeType(
                entity = "UserGroup",
                label = "User Group",
                plural = "User Groups",
                read = "USER_GROUP_READ",
                color = "#e637ba",
                status = null,
                text = listOf(SphereColumn("code", "Code", listOf("code"), emptyList(), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("createdBy", "Created By", listOf("createdBy.username"), listOf("APP_USER_READ"), SphereFormat.TEXT), SphereColumn("name", "Name", listOf("name"), emptyList(), SphereFormat.TEXT)),
                details = listOf(SphereColumn("code", "Code", listOf("code"), emptyList(), SphereFormat.TEXT), SphereColumn("name", "Name", listOf("name"), emptyList(), SphereFormat.TEXT), SphereColumn("twoFactorRequired", "Two-Factor Required", listOf("twoFactorRequired"), emptyList(), SphereFormat.BOOLEAN), SphereColumn("createdBy", "Created By", listOf("createdBy.username"), listOf("APP_USER_READ"), SphereFormat.TEXT)),
                links = listOf(SphereLink("createdBy", "Created By", "AppUser", false), SphereLink("appusers", "Users", "AppUser", true, null, "USERGROUPS"), SphereLink("fcpUserGroupLinks", "Fcp User Group Links", "FcpUserGroupLink", true, "usrGrp", "USR_GRP"), SphereLink("screenUserGroupLinks", "Screen User Group Links", "ScreenUserGroupLink", true, "usrGrp", "USR_GRP")),
                singleField = "userGroup",
                idArg = "pid",
                paged = SpherePaged(field = "searchUserGroups", argName = "request", argType = "UserGroupSearchRequestInput!", requiresTenantCode = false, orderBy = mapOf("code" to "CODE", "name" to "NAME", "twoFactorRequired" to "TWO_FACTOR_REQUIRED", "lck" to "LCK"), filterBy = mapOf("code" to "CODE", "name" to "NAME", "twoFactorRequired" to "TWO_FACTOR_REQUIRED", "lck" to "LCK")),
                fields = listOf(SphereField("code", "Code", "text"), SphereField("name", "Name", "text"), SphereField("twoFactorRequired", "Two-Factor Required", "checkbox"), SphereField("lck", "Lck", "number")),
            )
        },
        "UserGroupUserLink" to run {
            // Unlike the nodes whose paged value is null, this node keeps a paged search with
            // empty orderBy and filterBy maps and no fields. The search field and its argument
            // type are set, but it offers no sort or filter keys. In GraphQL type syntax, the
            // trailing ! on argType marks the request argument as non-null. Both columns reach
            // through relations and list the read values of AppUser and UserGroup.
            SphereNodeType(
                entity = "UserGroupUserLink",
                label = "User Group User Link",
                plural = "User Group User Links",
                read = "USER_GROUP_USER_LINK_READ",
                color = "#87e637",
                status = null,
                text = listOf(SphereColumn("usr.username", "Usr Username", listOf("usr.username"), listOf("APP_USER_READ"), SphereFormat.TEXT)),
                caption = listOf(SphereColumn("usrGrp", "Usr Grp", listOf("usrGrp.code"), listOf("USER_GROUP_READ"), SphereFormat.TEXT)),
                details = listOf(SphereColumn("usr", "Usr", listOf("usr.username"), listOf("APP_USER_READ"), SphereFormat.TEXT), SphereColumn("usrGrp", "Usr Grp", listOf("usrGrp.code"), listOf("USER_GROUP_READ"), SphereFormat.TEXT)),
                links = listOf(SphereLink("usr", "Usr", "AppUser", false), SphereLink("usrGrp", "User Group", "UserGroup", false)),
                singleField = "userGroupUserLink",
                idArg = "pid",
                paged = SpherePaged(field = "searchUserGroupUserLinks", argName = "request", argType = "UserGroupUserLinkSearchRequestInput!", requiresTenantCode = false, orderBy = emptyMap(), filterBy = emptyMap()),
                fields = emptyList(),
            )
        },
        "UserTenantLink" to run {
            // This node's relation is named user, not usr, so its column paths and link name
            // differ from the other link entities that point at AppUser. It is the last entry.
            // mapOf keeps insertion order, so nodes iterate in this alphabetical listing, and a
            // repeated key would silently replace the earlier entry. Each paged block in this map
            // sets requiresTenantCode to false.
            SphereNodeType(
                entity = "UserTenantLink",
                label = "User Tenant Link",
                plural = "User Tenant Links",
                read = "USER_TENANT_LINK_READ",
                color = "#3754e6",
                status = null,
                text = listOf(SphereColumn("user.username", "User Username", listOf("user.username"), listOf("APP_USER_READ"), SphereFormat.TEXT)),
                caption = emptyList(),
                details = listOf(SphereColumn("user", "User", listOf("user.username"), listOf("APP_USER_READ"), SphereFormat.TEXT)),
                links = listOf(SphereLink("user", "User", "AppUser", false)),
                singleField = "userTenantLink",
                idArg = "pid",
                paged = SpherePaged(field = "searchUserTenantLinks", argName = "request", argType = "UserTenantLinkSearchRequestInput!", requiresTenantCode = false, orderBy = emptyMap(), filterBy = emptyMap()),
                fields = emptyList(),
            )
        },
    ),
) }
