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
 * Spec for the link between an AppUser and a Tenant, built like UserGroupUserLinkSpec: pid is the
 * code property and the spec is versioned. Only user appears in columns, yet the search document
 * still fetches tenant { pid code }, and tenant is flagged inList in fields. Every nested
 * selection fetches pid plus the relatedDisplayProperties value, username for user and code for
 * tenant, so the three documents must change together with those lists. The \$ escapes keep
 * GraphQL variables literal in the Kotlin strings.
 */
val UserTenantLinkSpec: EntitySpec = EntitySpec(
    key = "UserTenantLink",
    labelKey = "User Tenant Link",
    screenCode = "SCREEN_LINK_USER_TENANT_LINK",
    writeRole = "USER_TENANT_LINK_WRITE",
    versioned = true,
    codePropertyNames = listOf("pid"),
    fields = listOf(
        FieldSpec(
            name = "pid",
            labelKey = "Pid",
            type = Control.TEXT,
            inList = true,
        ),
        FieldSpec(
            name = "user",
            labelKey = "User",
            type = Control.REFERENCE,
            inList = true,
            isPassword = true,
        ),
        FieldSpec(
            name = "tenant",
            labelKey = "Tenant",
            type = Control.REFERENCE,
            inList = true,
            isPassword = true,
            isMultiline = true,
        ),
    ),
    columns = listOf(
        ColumnSpec(
            propertyName = "user",
            headerKey = "User",
        ),
    ),
    relationships = listOf(
        RelationshipSpec(
            propertyName = "user",
            labelKey = "User",
            kind = RelationKind.FOREIGN_KEY,
            relatedEntityKey = "AppUser",
            relatedLabelKey = "App User",
            relatedDisplayProperties = listOf("username"),
            readOnly = false,
            pickerSpec = appUserPicker,
        ),
        RelationshipSpec(
            propertyName = "tenant",
            labelKey = "Tenant",
            kind = RelationKind.FOREIGN_KEY,
            relatedEntityKey = "Tenant",
            relatedLabelKey = "Tenant",
            relatedDisplayProperties = listOf("code"),
            readOnly = false,
            pickerSpec = tenantPicker,
        ),
    ),
    aggregates = emptyList(),
    composition = emptyList(),
    hasClassifierBlock = false,
    queryRootName = "userTenantLink",
    searchQueryRootName = "userTenantLinks",
    searchOperation = "searchUserTenantLinks",
    searchArgumentName = "request",
    hasLibOverride = false,
    mutationInputTypeName = "upsertUserTenantLink",
    deleteMutationName = "deleteUserTenantLink",
    documents = Documents(
        operationSearch = "query UserTenantLinkSearch(\$request: UserTenantLinkSearchRequestInput!) {\n  searchUserTenantLinks(request: \$request) {\n    rows {\n      pid\n      user {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        operationSearchColumns = null,
        operationGet = "query UserTenantLinkGet(\$pid: ID!) {\n  userTenantLink(pid: \$pid) {\n    pid\n    user {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        operationSave = "mutation UpsertUserTenantLink(\$input: UserTenantLinkInput!) {\n  upsertUserTenantLink(input: \$input) {\n    pid\n    user {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        operationDelete = "mutation DeleteUserTenantLink(\$pid: ID!) {\n  deleteUserTenantLink(pid: \$pid)\n}",
    ),
)
