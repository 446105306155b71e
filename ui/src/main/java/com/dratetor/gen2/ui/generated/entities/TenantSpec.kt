/*
 * Describes the Tenant entity to the generic CRUD layer as one EntitySpec value. Form fields,
 * columns, relationships and document selections are tied together by property name. The search,
 * get and upsert documents select the same set: the scalar fields plus pid and the display fields
 * of createdBy, soho and parentTenant. Tenant refers to itself twice: as the parentTenant foreign
 * key, and as the tenants one-to-many list whose inverseField points back at parentTenant.
 * Renaming either side therefore means renaming the other. Unlike Report, no field here is marked
 * sessionTenant.
 */
package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.tenantPicker

/**
 * Only status carries editable = true, limited to its five options. code is createOnly rather than
 * editable, and twoFactorRequired carries neither flag. createdBy is the one reference without
 * sentAsReference, and its relationship is owned. soho's relationship is kept and lists three
 * display fields, each selected under soho in every row document. The soho column omits the two
 * extra keys, while the parentTenant.code column reads the nested selection by a dotted path with
 * key PARENT_TENANT__CODE. auditHeaders is the only one-to-many relationship without creatable =
 * true. appusers is the single many-to-many one, linked through TENANTS with inverse field
 * tenants.
 */
val tenantSpec: EntitySpec = EntitySpec(
    name = "Tenant",
    label = "Tenant",
    checkpoint = "SCREEN_CRUD_TENANT",
    writeCode = "TENANT_WRITE",
    linkTable = false,
    displayFields = listOf("code"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT, required = true),
        FieldSpec("code", "Tenant Code", Control.TEXT, required = true, createOnly = true),
        FieldSpec(
            "status",
            "Status",
            Control.CHOICE,
            editable = true,
            options = listOf("DRAFT", "ACTIVE", "SUSPENDED", "ARCHIVED", "DELETED"),
        ),
        FieldSpec("twoFactorRequired", "Two-Factor Required", Control.CHECKBOX),
        FieldSpec("lck", "Lck", Control.INTEGER),
        FieldSpec("createdBy", "Created By", Control.REFERENCE),
        FieldSpec("soho", "Business", Control.REFERENCE, sentAsReference = true),
        FieldSpec("parentTenant", "Parent Tenant", Control.REFERENCE, sentAsReference = true),
    ),
    columns = listOf(
        ColumnSpec("code", "Tenant Code", "CODE", "CODE"),
        ColumnSpec("status", "Status", "STATUS", "STATUS"),
        ColumnSpec("soho", "Business"),
        ColumnSpec("parentTenant.code", "Parent Tenant Code", "PARENT_TENANT__CODE", "PARENT_TENANT__CODE"),
    ),
    relationships = listOf(
        RelationshipSpec("createdBy", "Created By", RelationKind.FOREIGN_KEY, "AppUser", "App User", listOf("username"), nullable = true, owned = true),
        RelationshipSpec("soho", "Business", RelationKind.FOREIGN_KEY, "Soho", "Soho", listOf("fname", "sname", "busName"), nullable = true, kept = true),
        RelationshipSpec("parentTenant", "Parent Tenant", RelationKind.FOREIGN_KEY, "Tenant", "Tenant", listOf("code"), nullable = true, picker = tenantPicker),
        RelationshipSpec("appusers", "App Users", RelationKind.MANY_TO_MANY, "AppUser", "App User", listOf("username"), nullable = false, creatable = true, picker = appUserPicker, linkMember = "TENANTS", inverseField = "tenants"),
        RelationshipSpec("auditHeaders", "Audit Headers", RelationKind.ONE_TO_MANY, "AuditHeader", "Audit Header", listOf("tstamp", "entity"), nullable = false, linkMember = "TENANT", inverseField = "tenant"),
        RelationshipSpec("calendarEvents", "Calendar Events", RelationKind.ONE_TO_MANY, "CalendarEvent", "Calendar Event", listOf("title"), nullable = false, creatable = true, linkMember = "TENANT", inverseField = "tenant"),
        RelationshipSpec("calendarEventAttendees", "Calendar Event Attendees", RelationKind.ONE_TO_MANY, "CalendarEventAttendee", "Calendar Event Attendee", listOf("name"), nullable = false, creatable = true, linkMember = "TENANT", inverseField = "tenant"),
        RelationshipSpec("companyMessages", "Company Messages", RelationKind.ONE_TO_MANY, "CompanyMessage", "Company Message", listOf("body"), nullable = false, creatable = true, linkMember = "TENANT", inverseField = "tenant"),
        RelationshipSpec("reports", "Reports", RelationKind.ONE_TO_MANY, "Report", "Report", listOf("code"), nullable = false, creatable = true, linkMember = "TENANT", inverseField = "tenant"),
        RelationshipSpec("tenants", "Tenants", RelationKind.ONE_TO_MANY, "Tenant", "Tenant", listOf("code"), nullable = false, creatable = true, linkMember = "PARENT_TENANT", inverseField = "parentTenant"),
        RelationshipSpec("userGroups", "User Groups", RelationKind.ONE_TO_MANY, "UserGroup", "User Group", listOf("code"), nullable = false, creatable = true, linkMember = "TENANT", inverseField = "tenant"),
    ),
    emptyList(),
    emptyList(),
    false,
    singleField = "tenant",
    listField = "tenants",
    searchField = "searchTenants",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertTenant",
    deleteField = "deleteTenant",
    documents =
        Documents(
            search = """
            |query TenantSearch(${'$'}request: TenantSearchRequestInput!) {
            |  searchTenants(request: ${'$'}request) {
            |    rows {
            |      pid
            |      code
            |      status
            |      twoFactorRequired
            |      lck
            |      createdBy {
            |        pid
            |        username
            |      }
            |      soho {
            |        pid
            |        fname
            |        sname
            |        busName
            |      }
            |      parentTenant {
            |        pid
            |        code
            |      }
            |    }
            |    totalRows
            |  }
            |}
            """.trimMargin(),
            list = null,
            get = """
            |query TenantGet(${'$'}pid: ID!) {
            |  tenant(pid: ${'$'}pid) {
            |    pid
            |    code
            |    status
            |    twoFactorRequired
            |    lck
            |    createdBy {
            |      pid
            |      username
            |    }
            |    soho {
            |      pid
            |      fname
            |      sname
            |      busName
            |    }
            |    parentTenant {
            |      pid
            |      code
            |    }
            |  }
            |}
            """.trimMargin(),
            upsert = """
            |mutation UpsertTenant(${'$'}input: TenantInput!) {
            |  upsertTenant(input: ${'$'}input) {
            |    pid
            |    code
            |    status
            |    twoFactorRequired
            |    lck
            |    createdBy {
            |      pid
            |      username
            |    }
            |    soho {
            |      pid
            |      fname
            |      sname
            |      busName
            |    }
            |    parentTenant {
            |      pid
            |      code
            |    }
            |  }
            |}
            """.trimMargin(),
            delete = """
            |mutation DeleteTenant(${'$'}pid: ID!) {
            |  deleteTenant(pid: ${'$'}pid)
            |}
            """.trimMargin(),
        ),
)
