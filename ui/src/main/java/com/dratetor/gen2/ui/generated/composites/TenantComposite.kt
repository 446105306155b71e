/*
 * Describes the Tenant screen as data: one CompositeSpec whose list columns and TenantSearch query
 * drive the search table, whose get and upsert documents load and save the root record, and whose
 * node tree lays out the form. The root node holds the Tenant's own fields. The soho and
 * soho.contLoc children each carry their own NodeRead query. That query fetches the tenant by pid
 * and then follows its path list (soho, then contLoc) to reach the nested record. The appusers
 * child is a TABLE node tied to relationship "appusers", with no fields or read document of its
 * own. The imported tenantPicker and appUserPicker back the two reference fields.
 */
package com.dratetor.gen2.ui.generated.composites

import com.dratetor.gen2.ui.composite.CompositeDocuments
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeListSpec
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.FieldOption
import com.dratetor.gen2.ui.composite.NodeMode
import com.dratetor.gen2.ui.composite.NodeRead
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.tenantPicker

// Generated composite spec for Tenant: the Tenant itself, its Soho with the nested
// ContactLocation, and a table of its app users.
val tenantComposite: CompositeSpec by lazy {
    // Built lazily on first access, so the tree is constructed once. The search, get and upsert
    // documents select the same fields: pid, code, status, twoFactorRequired, lck, createdBy, soho
    // and parentTenant. A field added to one belongs in all three. Code is required but read-only,
    // and createdBy is derived and defaults to the user. The Soho fields span 6+3+3 = 12 and the
    // contLoc fields span 6+6 = 12. The status options are the same five values the Users spec
    // uses, and these list columns reappear in its tenants search dialog.
    CompositeSpec(
        name = "Tenant",
        label = "Tenant",
        menuLabel = "Tenants",
        checkpoint = "SCREEN_COMPOSITE_TENANT",
        root = "Tenant",
        rootLabel = "Tenant",
        tenantRelation = null,
        tenantField = "code",
        singular = false,
        create = true,
        importable = false,
        list = CompositeListSpec(
            columns = listOf(
                ColumnSpec("code", "Tenant Code", "CODE", "CODE"),
                ColumnSpec("status", "Status", "STATUS", "STATUS"),
                ColumnSpec("soho", "Business"),
                ColumnSpec("parentTenant.code", "Parent Tenant Code", "PARENT_TENANT__CODE", "PARENT_TENANT__CODE")
            ),
            document = "query TenantSearch(\$request: TenantSearchRequestInput!) {\n  searchTenants(request: \$request) {\n    rows {\n      pid\n      code\n      status\n      twoFactorRequired\n      lck\n      createdBy {\n        pid\n        username\n      }\n      soho {\n        pid\n        fname\n        sname\n        busName\n      }\n      parentTenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}"
        ),
        readOnlyWhen = emptyList(),
        actions = emptyList(),
        seeds = emptyList(),
        reports = emptyList(),
        flow = null,
        documents = CompositeDocuments(
            get = "query TenantGet(\$pid: ID!) {\n  tenant(pid: \$pid) {\n    pid\n    code\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n    parentTenant {\n      pid\n      code\n    }\n  }\n}",
            getField = "tenant",
            upsert = "mutation UpsertTenant(\$input: TenantInput!) {\n  upsertTenant(input: \$input) {\n    pid\n    code\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n    parentTenant {\n      pid\n      code\n    }\n  }\n}",
            upsertField = "upsertTenant"
        ),
        node = NodeSpec(
            path = "",
            label = "Tenant",
            heading = "Tenant",
            expanded = true,
            entity = "Tenant",
            entityLabel = "Tenant",
            displayFields = listOf("code"),
            presentation = Presentation.INLINE,
            component = "TenantSecurity",
            fields = listOf(
                CompositeFieldSpec(path = "code", name = "code", label = "Tenant Code", control = Control.TEXT, required = true, span = 4, readOnly = true),
                CompositeFieldSpec(path = "status", name = "status", label = "Status", control = Control.CHOICE, span = 4, options = listOf(FieldOption("DRAFT", "DRAFT"), FieldOption("ACTIVE", "ACTIVE"), FieldOption("SUSPENDED", "SUSPENDED"), FieldOption("ARCHIVED", "ARCHIVED"), FieldOption("DELETED", "DELETED"))),
                CompositeFieldSpec(path = "parentTenant", name = "parentTenant", label = "Parent Tenant", control = Control.REFERENCE, span = 4, relationship = RelationshipSpec(name = "parentTenant", label = "Parent Tenant", kind = RelationKind.FOREIGN_KEY, target = "Tenant", targetLabel = "Tenant", displayFields = listOf("code"), nullable = true, picker = tenantPicker)),
                CompositeFieldSpec(path = "createdBy", name = "createdBy", label = "Created By", control = Control.REFERENCE, span = 4, readOnly = true, derived = true, defaultsToUser = true, relationship = RelationshipSpec(name = "createdBy", label = "Created By", kind = RelationKind.FOREIGN_KEY, target = "AppUser", targetLabel = "App User", displayFields = listOf("username"), nullable = true, picker = appUserPicker))
            ),
            children = listOf(
                NodeSpec(
                    path = "soho",
                    label = "Business Details",
                    entity = "Soho",
                    entityLabel = "Soho",
                    presentation = Presentation.INLINE,
                    modes = listOf(NodeMode.CREATE),
                    nullable = true,
                    displayFields = listOf("fname", "sname", "busName"),
                    read = NodeRead(
                        document = "query TenantSohoGet(\$pid: ID!) {\n  tenant(pid: \$pid) {\n    pid\n    soho {\n      pid\n      fname\n      sname\n      busName\n      lck\n      contLoc {\n        pid\n        name\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n  }\n}",
                        field = "tenant",
                        arg = "pid",
                        anchor = "",
                        path = listOf("soho")
                    ),
                    fields = listOf(
                        CompositeFieldSpec(path = "soho.busName", name = "busName", label = "Business Name", control = Control.TEXT, required = true, span = 6),
                        CompositeFieldSpec(path = "soho.fname", name = "fname", label = "First Name", control = Control.TEXT, span = 3),
                        CompositeFieldSpec(path = "soho.sname", name = "sname", label = "Surname", control = Control.TEXT, span = 3)
                    ),
                    children = listOf(
                        NodeSpec(
                            path = "soho.contLoc",
                            label = "Contact Details",
                            entity = "ContactLocation",
                            entityLabel = "Contact Location",
                            presentation = Presentation.INLINE,
                            modes = listOf(NodeMode.CREATE),
                            nullable = true,
                            displayFields = listOf("name"),
                            read = NodeRead(
                                document = "query TenantSohoContLocGet(\$pid: ID!) {\n  tenant(pid: \$pid) {\n    pid\n    soho {\n      pid\n      contLoc {\n        pid\n        name\n        email\n        lck\n        tenant {\n          pid\n          code\n        }\n      }\n    }\n  }\n}",
                                field = "tenant",
                                arg = "pid",
                                anchor = "",
                                path = listOf("soho", "contLoc")
                            ),
                            fields = listOf(
                                CompositeFieldSpec(path = "soho.contLoc.name", name = "name", label = "Contact Name", control = Control.TEXT, required = true, span = 6),
                                CompositeFieldSpec(path = "soho.contLoc.email", name = "email", label = "Email", control = Control.TEXT, span = 6)
                            )
                        )
                    )
                ),
                NodeSpec(
                    path = "appusers",
                    label = "Users",
                    entity = "AppUser",
                    entityLabel = "App User",
                    relationship = "appusers",
                    presentation = Presentation.TABLE,
                    nullable = true,
                    displayFields = listOf("username")
                )
            )
        )
    )
}
