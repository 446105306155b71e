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
val TenantComposite: CompositeSpec by lazy {
    CompositeSpec(
        resource = "Tenant",
        csKey = "Tenant",
        pageTitle = "Tenants",
        csKey2 = "SCREEN_COMPOSITE_TENANT",
        securityKey = "Tenant",
        explorerNoun = "Tenant",
        imageUploadRel = null,
        shortDesc = "code",
        aiEnabled = false,
        openInAppAction = true,
        supportsEmail = false,
        list = CompositeListSpec(
            columns = listOf(
                ColumnSpec("code", "Tenant Code", "CODE", "CODE"),
                ColumnSpec("status", "Status", "STATUS", "STATUS"),
                ColumnSpec("soho", "Business"),
                ColumnSpec("parentTenant.code", "Parent Tenant Code", "PARENT_TENANT__CODE", "PARENT_TENANT__CODE")
            ),
            searchGraphql = "query TenantSearch(\$request: TenantSearchRequestInput!) {\n  searchTenants(request: \$request) {\n    rows {\n      pid\n      code\n      status\n      twoFactorRequired\n      lck\n      createdBy {\n        pid\n        username\n      }\n      soho {\n        pid\n        fname\n        sname\n        busName\n      }\n      parentTenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}"
        ),
        searchBar = emptyList(),
        actions = emptyList(),
        queueActions = emptyList(),
        filters = emptyList(),
        views = null,
        documents = CompositeDocuments(
            getGraphql = "query TenantGet(\$pid: ID!) {\n  tenant(pid: \$pid) {\n    pid\n    code\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n    parentTenant {\n      pid\n      code\n    }\n  }\n}",
            getField = "tenant",
            saveGraphql = "mutation UpsertTenant(\$input: TenantInput!) {\n  upsertTenant(input: \$input) {\n    pid\n    code\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n    parentTenant {\n      pid\n      code\n    }\n  }\n}",
            saveField = "upsertTenant"
        ),
        root = NodeSpec(
            id = "",
            heading = "Tenant",
            jsonName = "Tenant",
            isRoot = true,
            resource = "Tenant",
            label = "Tenant",
            displayCols = listOf("code"),
            presentation = Presentation.INLINE,
            searchIdRef = "TenantSecurity",
            fields = listOf(
                CompositeFieldSpec(path = "code", jsonName = "code", label = "Tenant Code", control = Control.TEXT, primary = true, column = 4, readOnly = true),
                CompositeFieldSpec(path = "status", jsonName = "status", label = "Status", control = Control.CHOICE, column = 4, options = listOf(FieldOption("DRAFT", "DRAFT"), FieldOption("ACTIVE", "ACTIVE"), FieldOption("SUSPENDED", "SUSPENDED"), FieldOption("ARCHIVED", "ARCHIVED"), FieldOption("DELETED", "DELETED"))),
                CompositeFieldSpec(path = "parentTenant", jsonName = "parentTenant", label = "Parent Tenant", control = Control.REFERENCE, column = 4, relationship = RelationshipSpec(name = "parentTenant", label = "Parent Tenant", kind = RelationKind.FOREIGN_KEY, targetVoclName = "Tenant", targetLabel = "Tenant", displayCols = listOf("code"), presentAsLabel = true, pickerSpec = tenantPicker)),
                CompositeFieldSpec(path = "createdBy", jsonName = "createdBy", label = "Created By", control = Control.REFERENCE, column = 4, readOnly = true, lookupOnly = true, derived = true, relationship = RelationshipSpec(name = "createdBy", label = "Created By", kind = RelationKind.FOREIGN_KEY, targetVoclName = "AppUser", targetLabel = "App User", displayCols = listOf("username"), presentAsLabel = true, pickerSpec = appUserPicker))
            ),
            children = listOf(
                NodeSpec(
                    id = "soho",
                    heading = "Business Details",
                    resource = "Soho",
                    label = "Soho",
                    presentation = Presentation.INLINE,
                    modes = listOf(NodeMode.CREATE),
                    pathType = true,
                    displayCols = listOf("fname", "sname", "busName"),
                    read = NodeRead(
                        graphql = "query TenantSohoGet(\$pid: ID!) {\n  tenant(pid: \$pid) {\n    pid\n    soho {\n      pid\n      fname\n      sname\n      busName\n      lck\n      contLoc {\n        pid\n        name\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n  }\n}",
                        parentField = "tenant",
                        idVar = "pid",
                        rootPath = "",
                        parentPath = listOf("soho")
                    ),
                    fields = listOf(
                        CompositeFieldSpec(path = "soho.busName", jsonName = "busName", label = "Business Name", control = Control.TEXT, primary = true, column = 6),
                        CompositeFieldSpec(path = "soho.fname", jsonName = "fname", label = "First Name", control = Control.TEXT, column = 3),
                        CompositeFieldSpec(path = "soho.sname", jsonName = "sname", label = "Surname", control = Control.TEXT, column = 3)
                    ),
                    children = listOf(
                        NodeSpec(
                            id = "soho.contLoc",
                            heading = "Contact Details",
                            resource = "ContactLocation",
                            label = "Contact Location",
                            presentation = Presentation.INLINE,
                            modes = listOf(NodeMode.CREATE),
                            pathType = true,
                            displayCols = listOf("name"),
                            read = NodeRead(
                                graphql = "query TenantSohoContLocGet(\$pid: ID!) {\n  tenant(pid: \$pid) {\n    pid\n    soho {\n      pid\n      contLoc {\n        pid\n        name\n        email\n        lck\n        tenant {\n          pid\n          code\n        }\n      }\n    }\n  }\n}",
                                parentField = "tenant",
                                idVar = "pid",
                                rootPath = "",
                                parentPath = listOf("soho", "contLoc")
                            ),
                            fields = listOf(
                                CompositeFieldSpec(path = "soho.contLoc.name", jsonName = "name", label = "Contact Name", control = Control.TEXT, primary = true, column = 6),
                                CompositeFieldSpec(path = "soho.contLoc.email", jsonName = "email", label = "Email", control = Control.TEXT, column = 6)
                            )
                        )
                    )
                ),
                NodeSpec(
                    id = "appusers",
                    heading = "Users",
                    resource = "AppUser",
                    label = "App User",
                    relationLabel = "appusers",
                    presentation = Presentation.TABLE,
                    pathType = true,
                    displayCols = listOf("username")
                )
            )
        )
    )
}
