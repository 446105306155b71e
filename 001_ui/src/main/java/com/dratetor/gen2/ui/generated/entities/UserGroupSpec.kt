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

val UserGroupSpec: EntitySpec = EntitySpec(
    key = "UserGroup",
    labelKey = "User Group",
    screenCode = "SCREEN_CRUD_USER_GROUP",
    writeRole = "USER_GROUP_WRITE",
    versioned = false,
    codePropertyNames = listOf("code"),
    fields = listOf(
        FieldSpec(
            name = "pid",
            labelKey = "Pid",
            type = Control.TEXT,
            inList = true,
        ),
        FieldSpec(
            name = "code",
            labelKey = "Code",
            type = Control.TEXT,
            readOnly = true,
            inList = true,
        ),
        FieldSpec(
            name = "name",
            labelKey = "Name",
            type = Control.TEXT,
            readOnly = true,
        ),
        FieldSpec(
            name = "twoFactorRequired",
            labelKey = "Two-Factor Required",
            type = Control.CHECKBOX,
        ),
        FieldSpec(
            name = "lck",
            labelKey = "Lck",
            type = Control.INTEGER,
        ),
        FieldSpec(
            name = "createdBy",
            labelKey = "Created By",
            type = Control.REFERENCE,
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
            propertyName = "code",
            headerKey = "Code",
            stringKey = "CODE",
            formatKey = "CODE",
        ),
        ColumnSpec(
            propertyName = "name",
            headerKey = "Name",
            stringKey = "NAME",
            formatKey = "NAME",
        ),
        ColumnSpec(
            propertyName = "twoFactorRequired",
            headerKey = "Two-Factor Required",
            stringKey = "TWO_FACTOR_REQUIRED",
            formatKey = "TWO_FACTOR_REQUIRED",
        ),
        ColumnSpec(
            propertyName = "createdBy",
            headerKey = "Created By",
        ),
    ),
    relationships = listOf(
        RelationshipSpec(
            propertyName = "createdBy",
            labelKey = "Created By",
            kind = RelationKind.FOREIGN_KEY,
            relatedEntityKey = "AppUser",
            relatedLabelKey = "App User",
            relatedDisplayProperties = listOf("username"),
            readOnly = true,
            isSelf = true,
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
        RelationshipSpec(
            propertyName = "appusers",
            labelKey = "App Users",
            kind = RelationKind.MANY_TO_MANY,
            relatedEntityKey = "AppUser",
            relatedLabelKey = "App User",
            relatedDisplayProperties = listOf("username"),
            readOnly = false,
            pickerSpec = appUserPicker,
            naturalKeyEntityName = "USERGROUPS",
            naturalKeyFkPropertyName = "usergroups",
            embeddedNaturalKey = true,
        ),
        RelationshipSpec(
            propertyName = "fcpUserGroupLinks",
            labelKey = "Fcp User Group Links",
            kind = RelationKind.ONE_TO_MANY,
            relatedEntityKey = "FcpUserGroupLink",
            relatedLabelKey = "Fcp User Group Link",
            relatedDisplayProperties = listOf("pid"),
            readOnly = false,
            naturalKeyEntityName = "USR_GRP",
            naturalKeyFkPropertyName = "usrGrp",
            embeddedNaturalKey = true,
        ),
    ),
    aggregates = listOf(
        RelationshipSpec(
            propertyName = "screenUserGroupLinks",
            labelKey = "Screen User Group Links",
            kind = RelationKind.ONE_TO_MANY,
            relatedEntityKey = "ScreenUserGroupLink",
            relatedLabelKey = "Screen User Group Link",
            relatedDisplayProperties = listOf("level"),
            readOnly = false,
            naturalKeyEntityName = "USR_GRP",
            naturalKeyFkPropertyName = "usrGrp",
            embeddedNaturalKey = true,
        ),
    ),
    composition = listOf(
        "ScreenUserGroupLink",
    ),
    hasClassifierBlock = false,
    queryRootName = "userGroup",
    searchQueryRootName = "userGroups",
    searchOperation = "searchUserGroups",
    searchArgumentName = "request",
    hasLibOverride = false,
    mutationInputTypeName = "upsertUserGroup",
    deleteMutationName = "deleteUserGroup",
    documents = Documents(
        operationSearch = "query UserGroupSearch(\$request: UserGroupSearchRequestInput!) {\n  searchUserGroups(request: \$request) {\n    rows {\n      pid\n      code\n      name\n      twoFactorRequired\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        operationSearchColumns = null,
        operationGet = "query UserGroupGet(\$pid: ID!) {\n  userGroup(pid: \$pid) {\n    pid\n    code\n    name\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        operationSave = "mutation UpsertUserGroup(\$input: UserGroupInput!) {\n  upsertUserGroup(input: \$input) {\n    pid\n    code\n    name\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        operationDelete = "mutation DeleteUserGroup(\$pid: ID!) {\n  deleteUserGroup(pid: \$pid)\n}",
    ),
)
