/*
 * Describes the UserGroup entity as plain data for the generic CRUD screen code: form fields and
 * their controls, list columns with server sort and filter keys, relationships to other entities,
 * and the GraphQL text for search, get, upsert and delete. Nothing runs here; the crud package
 * reads these values. The names in the spec must agree with the document strings: searchField,
 * singleField, upsertField and deleteField are the root fields those documents call, and searchArg
 * names the \$request variable of the search query. In all three data documents each nested
 * selection fetches pid plus that relationship's displayFields entry, username for createdBy and
 * code for tenant.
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
 * The createdBy column has no sortKey or filterKey, unlike the other three columns, which pass
 * upper-case server keys. The tenant field is required and marked sessionTenant, and its
 * relationship is not nullable, while createdBy is nullable and owned and is not required in
 * fields. The appusers, fcpUserGroupLinks and screenUserGroupLinks collections are not selected by
 * any document here. The one entry in owned names the target of the single child collection. The
 * list document is null, and the delete mutation selects nothing, so it returns a scalar.
 */
val userGroupSpec: EntitySpec = EntitySpec(
    name = "UserGroup",
    label = "User Group",
    checkpoint = "SCREEN_CRUD_USER_GROUP",
    writeCode = "USER_GROUP_WRITE",
    linkTable = false,
    displayFields = listOf("code"),
    fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            required = true,
        ),
        FieldSpec(
            name = "code",
            label = "Code",
            control = Control.TEXT,
            editable = true,
            required = true,
        ),
        FieldSpec(
            name = "name",
            label = "Name",
            control = Control.TEXT,
            editable = true,
        ),
        FieldSpec(
            name = "twoFactorRequired",
            label = "Two-Factor Required",
            control = Control.CHECKBOX,
        ),
        FieldSpec(
            name = "lck",
            label = "Lck",
            control = Control.INTEGER,
        ),
        FieldSpec(
            name = "createdBy",
            label = "Created By",
            control = Control.REFERENCE,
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
            key = "code",
            label = "Code",
            sortKey = "CODE",
            filterKey = "CODE",
        ),
        ColumnSpec(
            key = "name",
            label = "Name",
            sortKey = "NAME",
            filterKey = "NAME",
        ),
        ColumnSpec(
            key = "twoFactorRequired",
            label = "Two-Factor Required",
            sortKey = "TWO_FACTOR_REQUIRED",
            filterKey = "TWO_FACTOR_REQUIRED",
        ),
        ColumnSpec(
            key = "createdBy",
            label = "Created By",
        ),
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "createdBy",
            label = "Created By",
            kind = RelationKind.FOREIGN_KEY,
            target = "AppUser",
            targetLabel = "App User",
            displayFields = listOf("username"),
            nullable = true,
            owned = true,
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
        RelationshipSpec(
            name = "appusers",
            label = "App Users",
            kind = RelationKind.MANY_TO_MANY,
            target = "AppUser",
            targetLabel = "App User",
            displayFields = listOf("username"),
            nullable = false,
            picker = appUserPicker,
            linkMember = "USERGROUPS",
            inverseField = "usergroups",
            creatable = true,
        ),
        RelationshipSpec(
            name = "fcpUserGroupLinks",
            label = "Fcp User Group Links",
            kind = RelationKind.ONE_TO_MANY,
            target = "FcpUserGroupLink",
            targetLabel = "Fcp User Group Link",
            displayFields = listOf("pid"),
            nullable = false,
            linkMember = "USR_GRP",
            inverseField = "usrGrp",
            creatable = true,
        ),
    ),
    childCollections = listOf(
        RelationshipSpec(
            name = "screenUserGroupLinks",
            label = "Screen User Group Links",
            kind = RelationKind.ONE_TO_MANY,
            target = "ScreenUserGroupLink",
            targetLabel = "Screen User Group Link",
            displayFields = listOf("level"),
            nullable = false,
            linkMember = "USR_GRP",
            inverseField = "usrGrp",
            creatable = true,
        ),
    ),
    owned = listOf(
        "ScreenUserGroupLink",
    ),
    readOnly = false,
    singleField = "userGroup",
    listField = "userGroups",
    searchField = "searchUserGroups",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertUserGroup",
    deleteField = "deleteUserGroup",
    documents = Documents(
        search = "query UserGroupSearch(\$request: UserGroupSearchRequestInput!) {\n  searchUserGroups(request: \$request) {\n    rows {\n      pid\n      code\n      name\n      twoFactorRequired\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        list = null,
        get = "query UserGroupGet(\$pid: ID!) {\n  userGroup(pid: \$pid) {\n    pid\n    code\n    name\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertUserGroup(\$input: UserGroupInput!) {\n  upsertUserGroup(input: \$input) {\n    pid\n    code\n    name\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteUserGroup(\$pid: ID!) {\n  deleteUserGroup(pid: \$pid)\n}",
    ),
)
