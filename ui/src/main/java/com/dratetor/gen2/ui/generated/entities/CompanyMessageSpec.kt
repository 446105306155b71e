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
val companyMessageSpec = EntitySpec(
    name   = "CompanyMessage",
    label           = "Company Message",
    checkpoint      = "SCREEN_CRUD_COMPANY_MESSAGE",
    writeCode = "COMPANY_MESSAGE_WRITE",
    linkTable    = false,
    displayFields = listOf("body"),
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
            editable = true,
            required = true,
        ),
        FieldSpec(
            name = "postedAt",
            label = "Posted",
            control = Control.DATETIME,
            editable = true,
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
        ColumnSpec(key = "body", label = "Body", sortKey = "BODY", filterKey = "BODY"),
        ColumnSpec(key = "postedAt", label = "Posted", sortKey = "POSTED_AT", filterKey = "POSTED_AT"),
        ColumnSpec(key = "createdBy", label = "Created By"),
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
    ),
    childCollections = listOf(),
    owned = listOf(),
    readOnly = false,
    singleField = "companyMessage",
    listField   = "companyMessages",
    searchField   = "searchCompanyMessages",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertCompanyMessage",
    deleteField = "deleteCompanyMessage",
    documents = Documents(
        search = "query CompanyMessageSearch(\$request: CompanyMessageSearchRequestInput!) {\n  searchCompanyMessages(request: \$request) {\n    rows {\n      pid\n      body\n      postedAt\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        list = null,
        get = "query CompanyMessageGet(\$pid: ID!) {\n  companyMessage(pid: \$pid) {\n    pid\n    body\n    postedAt\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertCompanyMessage(\$input: CompanyMessageInput!) {\n  upsertCompanyMessage(input: \$input) {\n    pid\n    body\n    postedAt\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteCompanyMessage(\$pid: ID!) {\n  deleteCompanyMessage(pid: \$pid)\n}",
    ),
)
