package com.dratetor.gen2.ui.generated.composites

import com.dratetor.gen2.ui.composite.CompositeDocuments
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeListSpec
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.FieldOption
import com.dratetor.gen2.ui.composite.LinksSpec
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.crud.SearchDialogSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.tenantPicker

// Generated composite spec for users: the AppUser account plus multi-select links to its Tenants.
val UsersComposite: CompositeSpec by lazy {
    // Built lazily on first access, like the Tenant spec. The resource is "Users", while the root
    // node and securityKey both use "AppUser". Email is marked both primary and unique, and the
    // first three root fields span 4+5+3 = 12 columns. The search, get and save documents select
    // the same fields: pid, username, email, status, twoFactorRequired, lck, createdBy, config and
    // soho. A field added to one of them belongs in all three. The tenants node uses relation
    // "APPUSERS", the other side of the Tenant spec's "appusers" table. allowCreate is false, so
    // this node links only Tenants that already exist. Its search dialog columns and search
    // document repeat the Tenant list's columns and TenantSearch query exactly, so a change to one
    // should be mirrored in the other. The dialog shows at most 50 results. The status options are
    // the same five values the Tenant spec uses.
    CompositeSpec(
        resource = "Users",
        csKey = "User",
        pageTitle = "Users",
        csKey2 = "SCREEN_COMPOSITE_USERS",
        securityKey = "AppUser",
        explorerNoun = "App User",
        imageUploadRel = null,
        shortDesc = "code",
        aiEnabled = false,
        openInAppAction = true,
        supportsEmail = false,
        list = CompositeListSpec(
            columns = listOf(
                ColumnSpec("username", "Username", "USERNAME", "USERNAME"),
                ColumnSpec("email", "Email (sign-in)", "EMAIL", "EMAIL"),
                ColumnSpec("status", "Status", "STATUS", "STATUS"),
                ColumnSpec("twoFactorRequired", "Two-Factor", "TWO_FACTOR_REQUIRED", "TWO_FACTOR_REQUIRED")
            ),
            searchGraphql = "query AppUserSearch(\$request: AppUserSearchRequestInput!) {\n  searchAppUsers(request: \$request) {\n    rows {\n      pid\n      username\n      email\n      status\n      twoFactorRequired\n      lck\n      createdBy {\n        pid\n        username\n      }\n      config {\n        pid\n      }\n      soho {\n        pid\n        fname\n        sname\n        busName\n      }\n    }\n    totalRows\n  }\n}"
        ),
        searchBar = emptyList(),
        actions = emptyList(),
        queueActions = emptyList(),
        filters = emptyList(),
        views = null,
        documents = CompositeDocuments(
            getGraphql = "query AppUserGet(\$pid: ID!) {\n  appUser(pid: \$pid) {\n    pid\n    username\n    email\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    config {\n      pid\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n  }\n}",
            getField = "appUser",
            saveGraphql = "mutation UpsertAppUser(\$input: AppUserInput!) {\n  upsertAppUser(input: \$input) {\n    pid\n    username\n    email\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    config {\n      pid\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n  }\n}",
            saveField = "upsertAppUser"
        ),
        root = NodeSpec(
            id = "",
            heading = "User",
            jsonName = "Account",
            isRoot = true,
            resource = "AppUser",
            label = "App User",
            displayCols = listOf("username"),
            presentation = Presentation.INLINE,
            searchIdRef = "AccountSecurity",
            fields = listOf(
                CompositeFieldSpec(path = "username", jsonName = "username", label = "Username", control = Control.TEXT, primary = true, column = 4),
                CompositeFieldSpec(path = "email", jsonName = "email", label = "Email (sign-in)", control = Control.TEXT, primary = true, column = 5, unique = true),
                CompositeFieldSpec(path = "status", jsonName = "status", label = "Status", control = Control.CHOICE, column = 3, options = listOf(FieldOption("DRAFT", "DRAFT"), FieldOption("ACTIVE", "ACTIVE"), FieldOption("SUSPENDED", "SUSPENDED"), FieldOption("ARCHIVED", "ARCHIVED"), FieldOption("DELETED", "DELETED"))),
                CompositeFieldSpec(path = "createdBy", jsonName = "createdBy", label = "Created By", control = Control.REFERENCE, column = 4, readOnly = true, lookupOnly = true, derived = true, relationship = RelationshipSpec(name = "createdBy", label = "Created By", kind = RelationKind.FOREIGN_KEY, targetVoclName = "AppUser", targetLabel = "App User", displayCols = listOf("username"), presentAsLabel = true, pickerSpec = appUserPicker))
            ),
            children = listOf(
                NodeSpec(
                    id = "tenants",
                    heading = "Tenants",
                    resource = "Tenant",
                    label = "Tenant",
                    relationLabel = "tenants",
                    presentation = Presentation.LINKS,
                    pathType = true,
                    displayCols = listOf("code"),
                    links = LinksSpec(
                        mutationGraphql = "query AppUserLinkSet(\$c0: TenantSearchRequestInput!) {\n  c0: searchTenants(request: \$c0) {\n    totalRows\n    rows {\n      pid\n      code\n    }\n  }\n}",
                        mutationField = "searchTenants",
                        relation = "APPUSERS",
                        allowCreate = false,
                        pickerSpec = tenantPicker,
                        searchDialog = SearchDialogSpec(
                            columns = listOf(
                                ColumnSpec("code", "Tenant Code", "CODE", "CODE"),
                                ColumnSpec("status", "Status", "STATUS", "STATUS"),
                                ColumnSpec("soho", "Business"),
                                ColumnSpec("parentTenant.code", "Parent Tenant Code", "PARENT_TENANT__CODE", "PARENT_TENANT__CODE")
                            ),
                            maxResults = 50,
                            searchGraphql = "query TenantSearch(\$request: TenantSearchRequestInput!) {\n  searchTenants(request: \$request) {\n    rows {\n      pid\n      code\n      status\n      twoFactorRequired\n      lck\n      createdBy {\n        pid\n        username\n      }\n      soho {\n        pid\n        fname\n        sname\n        busName\n      }\n      parentTenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}"
                        )
                    )
                )
            )
        )
    )
}
