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

val TenantSpec: EntitySpec = EntitySpec(
    entityName = "Tenant",
    screenLabel = "Tenant",
    screenCode = "SCREEN_CRUD_TENANT",
    writeVisibleTo = "TENANT_WRITE",
    rootIsLink = false,
    naturalKeyDefault = listOf("code"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT, required = true),
        FieldSpec("code", "Tenant Code", Control.TEXT, required = true, isUnique = true),
        FieldSpec(
            "status",
            "Status",
            Control.CHOICE,
            visibleDefault = true,
            choices = listOf("DRAFT", "ACTIVE", "SUSPENDED", "ARCHIVED", "DELETED"),
        ),
        FieldSpec("twoFactorRequired", "Two-Factor Required", Control.CHECKBOX),
        FieldSpec("lck", "Lck", Control.INTEGER),
        FieldSpec("createdBy", "Created By", Control.REFERENCE),
        FieldSpec("soho", "Business", Control.REFERENCE, allowBlankRef = true),
        FieldSpec("parentTenant", "Parent Tenant", Control.REFERENCE, allowBlankRef = true),
    ),
    columns = listOf(
        ColumnSpec("code", "Tenant Code", "CODE", "CODE"),
        ColumnSpec("status", "Status", "STATUS", "STATUS"),
        ColumnSpec("soho", "Business"),
        ColumnSpec("parentTenant.code", "Parent Tenant Code", "PARENT_TENANT__CODE", "PARENT_TENANT__CODE"),
    ),
    relationships = listOf(
        RelationshipSpec("createdBy", "Created By", RelationKind.FOREIGN_KEY, "AppUser", "App User", listOf("username"), writable = true, readOnly = true),
        RelationshipSpec("soho", "Business", RelationKind.FOREIGN_KEY, "Soho", "Soho", listOf("fname", "sname", "busName"), writable = true, defaultCollapsed = true),
        RelationshipSpec("parentTenant", "Parent Tenant", RelationKind.FOREIGN_KEY, "Tenant", "Tenant", listOf("code"), writable = true, picker = tenantPicker),
        RelationshipSpec("appusers", "App Users", RelationKind.MANY_TO_MANY, "AppUser", "App User", listOf("username"), writable = false, visibleDefault = true, picker = appUserPicker, backRefGraphql = "TENANTS", backRefProp = "tenants"),
        RelationshipSpec("auditHeaders", "Audit Headers", RelationKind.ONE_TO_MANY, "AuditHeader", "Audit Header", listOf("tstamp", "entity"), writable = false, backRefGraphql = "TENANT", backRefProp = "tenant"),
        RelationshipSpec("calendarEvents", "Calendar Events", RelationKind.ONE_TO_MANY, "CalendarEvent", "Calendar Event", listOf("title"), writable = false, visibleDefault = true, backRefGraphql = "TENANT", backRefProp = "tenant"),
        RelationshipSpec("calendarEventAttendees", "Calendar Event Attendees", RelationKind.ONE_TO_MANY, "CalendarEventAttendee", "Calendar Event Attendee", listOf("name"), writable = false, visibleDefault = true, backRefGraphql = "TENANT", backRefProp = "tenant"),
        RelationshipSpec("companyMessages", "Company Messages", RelationKind.ONE_TO_MANY, "CompanyMessage", "Company Message", listOf("body"), writable = false, visibleDefault = true, backRefGraphql = "TENANT", backRefProp = "tenant"),
        RelationshipSpec("reports", "Reports", RelationKind.ONE_TO_MANY, "Report", "Report", listOf("code"), writable = false, visibleDefault = true, backRefGraphql = "TENANT", backRefProp = "tenant"),
        RelationshipSpec("tenants", "Tenants", RelationKind.ONE_TO_MANY, "Tenant", "Tenant", listOf("code"), writable = false, visibleDefault = true, backRefGraphql = "PARENT_TENANT", backRefProp = "parentTenant"),
        RelationshipSpec("userGroups", "User Groups", RelationKind.ONE_TO_MANY, "UserGroup", "User Group", listOf("code"), writable = false, visibleDefault = true, backRefGraphql = "TENANT", backRefProp = "tenant"),
    ),
    emptyList(),
    emptyList(),
    false,
    entityListField = "tenant",
    entitiesListField = "tenants",
    searchField = "searchTenants",
    searchArgName = "request",
    searchCanShardFallback = false,
    upsertField = "upsertTenant",
    deleteField = "deleteTenant",
    documents =
        Documents(
            searchQuery = """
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
            shardQuery = null,
            detailQuery = """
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
            upsertMutation = """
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
            deleteMutation = """
            |mutation DeleteTenant(${'$'}pid: ID!) {
            |  deleteTenant(pid: ${'$'}pid)
            |}
            """.trimMargin(),
        ),
)
