/*
 * Defines usersComposite, a lazily built CompositeSpec that describes a screen for AppUser records
 * as a searchable list, a detail form and a set of linked Tenants. The lazy delegate means the
 * spec, including the appUserPicker and tenantPicker values it references, is built only on the
 * first read of usersComposite and then reused. The list, get and upsert GraphQL documents all
 * select the same AppUser fields (pid, username, email, status, twoFactorRequired, lck, createdBy,
 * config and soho), so a search row, a fetched record and an upsert result share one shape. The
 * root node holds the account form fields. Its single child node shows Tenants as a link set, read
 * through a TenantSearchRequestInput query and chosen through a search dialog.
 */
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
val usersComposite: CompositeSpec by lazy {
    // In every GraphQL string the dollar sign is escaped as \$ so that Kotlin passes a literal
    // $request, $pid, $input or $c0 to the server instead of treating it as a string template.
    // getField and upsertField name the top-level response fields appUser and upsertAppUser from
    // the get and upsert documents. On the root node, email is lockOnEdit, and createdBy is
    // read-only and derived with defaultsToUser set. The spans of username, email and status add
    // to 4 + 5 + 3 = 12. The tenant search dialog caps its results with limit = 50.
    CompositeSpec(
        name = "Users",
        label = "User",
        menuLabel = "Users",
        checkpoint = "SCREEN_COMPOSITE_USERS",
        root = "AppUser",
        rootLabel = "App User",
        tenantRelation = null,
        tenantField = "code",
        singular = false,
        create = true,
        importable = false,
        list = CompositeListSpec(
            columns = listOf(
                ColumnSpec("username", "Username", "USERNAME", "USERNAME"),
                ColumnSpec("email", "Email (sign-in)", "EMAIL", "EMAIL"),
                ColumnSpec("status", "Status", "STATUS", "STATUS"),
                ColumnSpec("twoFactorRequired", "Two-Factor", "TWO_FACTOR_REQUIRED", "TWO_FACTOR_REQUIRED")
            ),
            document = "query AppUserSearch(\$request: AppUserSearchRequestInput!) {\n  searchAppUsers(request: \$request) {\n    rows {\n      pid\n      username\n      email\n      status\n      twoFactorRequired\n      lck\n      createdBy {\n        pid\n        username\n      }\n      config {\n        pid\n      }\n      soho {\n        pid\n        fname\n        sname\n        busName\n      }\n    }\n    totalRows\n  }\n}"
        ),
        readOnlyWhen = emptyList(),
        actions = emptyList(),
        seeds = emptyList(),
        reports = emptyList(),
        flow = null,
        documents = CompositeDocuments(
            get = "query AppUserGet(\$pid: ID!) {\n  appUser(pid: \$pid) {\n    pid\n    username\n    email\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    config {\n      pid\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n  }\n}",
            getField = "appUser",
            upsert = "mutation UpsertAppUser(\$input: AppUserInput!) {\n  upsertAppUser(input: \$input) {\n    pid\n    username\n    email\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    config {\n      pid\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n  }\n}",
            upsertField = "upsertAppUser"
        ),
        node = NodeSpec(
            path = "",
            label = "User",
            heading = "Account",
            expanded = true,
            entity = "AppUser",
            entityLabel = "App User",
            displayFields = listOf("username"),
            presentation = Presentation.INLINE,
            component = "AccountSecurity",
            fields = listOf(
                CompositeFieldSpec(path = "username", name = "username", label = "Username", control = Control.TEXT, required = true, span = 4),
                CompositeFieldSpec(path = "email", name = "email", label = "Email (sign-in)", control = Control.TEXT, required = true, span = 5, lockOnEdit = true),
                CompositeFieldSpec(path = "status", name = "status", label = "Status", control = Control.CHOICE, span = 3, options = listOf(FieldOption("DRAFT", "DRAFT"), FieldOption("ACTIVE", "ACTIVE"), FieldOption("SUSPENDED", "SUSPENDED"), FieldOption("ARCHIVED", "ARCHIVED"), FieldOption("DELETED", "DELETED"))),
                CompositeFieldSpec(path = "createdBy", name = "createdBy", label = "Created By", control = Control.REFERENCE, span = 4, readOnly = true, derived = true, defaultsToUser = true, relationship = RelationshipSpec(name = "createdBy", label = "Created By", kind = RelationKind.FOREIGN_KEY, target = "AppUser", targetLabel = "App User", displayFields = listOf("username"), nullable = true, picker = appUserPicker))
            ),
            children = listOf(
                NodeSpec(
                    path = "tenants",
                    label = "Tenants",
                    entity = "Tenant",
                    entityLabel = "Tenant",
                    relationship = "tenants",
                    presentation = Presentation.LINKS,
                    nullable = true,
                    displayFields = listOf("code"),
                    links = LinksSpec(
                        read = "query AppUserLinkSet(\$c0: TenantSearchRequestInput!) {\n  c0: searchTenants(request: \$c0) {\n    totalRows\n    rows {\n      pid\n      code\n    }\n  }\n}",
                        readField = "searchTenants",
                        linkMember = "APPUSERS",
                        requiresTenantCode = false,
                        picker = tenantPicker,
                        search = SearchDialogSpec(
                            columns = listOf(
                                ColumnSpec("code", "Tenant Code", "CODE", "CODE"),
                                ColumnSpec("status", "Status", "STATUS", "STATUS"),
                                ColumnSpec("soho", "Business"),
                                ColumnSpec("parentTenant.code", "Parent Tenant Code", "PARENT_TENANT__CODE", "PARENT_TENANT__CODE")
                            ),
                            limit = 50,
                            document = "query TenantSearch(\$request: TenantSearchRequestInput!) {\n  searchTenants(request: \$request) {\n    rows {\n      pid\n      code\n      status\n      twoFactorRequired\n      lck\n      createdBy {\n        pid\n        username\n      }\n      soho {\n        pid\n        fname\n        sname\n        busName\n      }\n      parentTenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}"
                        )
                    )
                )
            )
        )
    )
}
