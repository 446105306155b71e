/*
 * Declares, as plain data, how the UserTenantLink record is shown and edited. It is a link-table
 * entity whose rows join one AppUser to one Tenant through two required references named user and
 * tenant. Each relationship names its target, the field displayed for it (username or code) and a
 * picker. GraphQL text for search, get, upsert and delete is bundled with the spec, and no list
 * document is given.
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
 * Of the two reference fields, only tenant is marked sessionTenant. It also has no table column,
 * since the column list holds user alone, yet the search query still fetches the tenant pid and
 * code for each row. The names user, tenant, username and code are spelled out inside the query
 * text, so a rename must change those strings as well. Each dollar sign is escaped so that it
 * stays a literal GraphQL variable rather than a Kotlin template.
 */
val userTenantLinkSpec: EntitySpec = EntitySpec(
    name = "UserTenantLink",
    label = "User Tenant Link",
    checkpoint = "SCREEN_LINK_USER_TENANT_LINK",
    writeCode = "USER_TENANT_LINK_WRITE",
    linkTable = true,
    displayFields = listOf("pid"),
    fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            required = true,
        ),
        FieldSpec(
            name = "user",
            label = "User",
            control = Control.REFERENCE,
            required = true,
            sentAsReference = true,
        ),
        FieldSpec(
            name = "tenant",
            label = "Tenant",
            control = Control.REFERENCE,
            required = true,
            sentAsReference = true,
            sessionTenant = true,
        ),
    ),
    columns = listOf(
        ColumnSpec(
            key = "user",
            label = "User",
        ),
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "user",
            label = "User",
            kind = RelationKind.FOREIGN_KEY,
            target = "AppUser",
            targetLabel = "App User",
            displayFields = listOf("username"),
            nullable = false,
            picker = appUserPicker,
        ),
        RelationshipSpec(
            name = "tenant",
            label = "Tenant",
            kind = RelationKind.FOREIGN_KEY,
            target = "Tenant",
            targetLabel = "Tenant",
            displayFields = listOf("code"),
            nullable = false,
            picker = tenantPicker,
        ),
    ),
    childCollections = emptyList(),
    owned = emptyList(),
    readOnly = false,
    singleField = "userTenantLink",
    listField = "userTenantLinks",
    searchField = "searchUserTenantLinks",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertUserTenantLink",
    deleteField = "deleteUserTenantLink",
    documents = Documents(
        search = "query UserTenantLinkSearch(\$request: UserTenantLinkSearchRequestInput!) {\n  searchUserTenantLinks(request: \$request) {\n    rows {\n      pid\n      user {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        list = null,
        get = "query UserTenantLinkGet(\$pid: ID!) {\n  userTenantLink(pid: \$pid) {\n    pid\n    user {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertUserTenantLink(\$input: UserTenantLinkInput!) {\n  upsertUserTenantLink(input: \$input) {\n    pid\n    user {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteUserTenantLink(\$pid: ID!) {\n  deleteUserTenantLink(pid: \$pid)\n}",
    ),
)
