package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.tenantPicker

// Entity: CompanyMessage (Company Message) — SCREEN_CRUD_COMPANY_MESSAGE
val CompanyMessageSpec = EntitySpec(
    qualifiedName   = "CompanyMessage",
    label           = "Company Message",
    screenCode      = "SCREEN_CRUD_COMPANY_MESSAGE",
    writePermission = "COMPANY_MESSAGE_WRITE",
    drivenPicker    = false,
    representativeKey = listOf("body"),
    fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            required = true,
        ),
        FieldSpec(
            name = "body",
            label = "Body",
            control = Control.TEXTAREA,
            filterable = true,
            required = true,
        ),
        FieldSpec(
            name = "postedAt",
            label = "Posted",
            control = Control.DATETIME,
            filterable = true,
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
            pickable = true,
            readOnly = true,
        ),
    ),
    columns = listOf(
        ColumnSpec(name = "body", label = "Body", graphqlField = "BODY", sortField = "BODY"),
        ColumnSpec(name = "postedAt", label = "Posted", graphqlField = "POSTED_AT", sortField = "POSTED_AT"),
        ColumnSpec(name = "createdBy", label = "Created By"),
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "createdBy",
            label = "Created By",
            kind = RelationKind.FOREIGN_KEY,
            targetQualifiedName = "AppUser",
            targetLabel = "App User",
            pickerFields = listOf("username"),
            readOnly = true,
            pickBeforeSave = true,
        ),
        RelationshipSpec(
            name = "tenant",
            label = "Tenant",
            kind = RelationKind.FOREIGN_KEY,
            targetQualifiedName = "Tenant",
            targetLabel = "Tenant",
            pickerFields = listOf("code"),
            readOnly = false,
            picker = tenantPicker,
        ),
    ),
    keyAliases = listOf(),
    defaultOrder = listOf(),
    readOnly = false,
    singularQuery = "companyMessage",
    pluralQuery   = "companyMessages",
    searchQuery   = "searchCompanyMessages",
    searchInputName = "request",
    linkActor = false,
    upsertMutation = "upsertCompanyMessage",
    deleteMutation = "deleteCompanyMessage",
    documents = Documents(
        searchQuery = "query CompanyMessageSearch(\$request: CompanyMessageSearchRequestInput!) {\n  searchCompanyMessages(request: \$request) {\n    rows {\n      pid\n      body\n      postedAt\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        linkPairQuery = null,
        getQuery = "query CompanyMessageGet(\$pid: ID!) {\n  companyMessage(pid: \$pid) {\n    pid\n    body\n    postedAt\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsertMutation = "mutation UpsertCompanyMessage(\$input: CompanyMessageInput!) {\n  upsertCompanyMessage(input: \$input) {\n    pid\n    body\n    postedAt\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        deleteMutation = "mutation DeleteCompanyMessage(\$pid: ID!) {\n  deleteCompanyMessage(pid: \$pid)\n}",
    ),
)
