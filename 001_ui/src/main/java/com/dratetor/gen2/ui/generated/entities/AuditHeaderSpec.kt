package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldNames
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec

/**
 * Spec for entity `AuditHeader`.
 *
 * Read-only: there is no upsert or delete mutation.
 **/
val AuditHeaderSpec = EntitySpec(
    entity = "AuditHeader",
    displayName = "Audit Header",
    configPrefix = "SCREEN_CRUD_AUDIT_HEADER",
    authority = "AUDIT_HEADER_WRITE",
    softDelete = false,
    uniqueBy = listOf("tstamp", "entity"),
    // readOnly: no write mutations.
    readOnly = true,
    fields = listOf(
        // pid is the system identifier; read-only on edit.
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            readOnlyOnEdit = true,
        ),
        FieldSpec(
            name = "tstamp",
            label = "When",
            control = Control.DATETIME,
            readOnlyOnEdit = true,
        ),
        FieldSpec(
            name = "txn",
            label = "Save",
            control = Control.TEXT,
            readOnlyOnEdit = true,
        ),
        FieldSpec(
            name = "action",
            label = "Action",
            control = Control.CHOICE,
            readOnlyOnEdit = true,
            choices = listOf("CREATE", "READ", "UPDATE", "DELETE", "POST", "DRAFT"),
        ),
        FieldSpec(
            name = "entity",
            label = "Record",
            control = Control.TEXT,
            readOnlyOnEdit = true,
            lookupSourceImplementation = FieldNames.Entity,
        ),
        FieldSpec(
            name = "refPid",
            label = "Record ID",
            control = Control.TEXT,
            readOnlyOnEdit = true,
        ),
        FieldSpec(
            name = "actorKind",
            label = "By Whom",
            control = Control.TEXT,
            readOnlyOnEdit = true,
        ),
        FieldSpec(
            name = "actor",
            label = "By",
            control = Control.TEXT,
            readOnlyOnEdit = true,
        ),
        FieldSpec(
            name = "actorPid",
            label = "By ID",
            control = Control.TEXT,
        ),
        FieldSpec(
            name = "via",
            label = "Via",
            control = Control.TEXT,
        ),
        FieldSpec(
            name = "tenant",
            label = "Tenant",
            control = Control.REFERENCE,
        ),
    ),
    columns = listOf(
        ColumnSpec(name = "tstamp", label = "When", relative = "TSTAMP", extension = "TSTAMP"),
        ColumnSpec(name = "action", label = "Action", relative = "ACTION", extension = "ACTION"),
        ColumnSpec(name = "entity", label = "Record", relative = "ENTITY", extension = "ENTITY"),
        ColumnSpec(name = "refPid", label = "Record ID", relative = "REF_PID", extension = "REF_PID"),
        ColumnSpec(name = "actor", label = "By", relative = "ACTOR", extension = "ACTOR"),
        ColumnSpec(name = "actorKind", label = "By Whom", relative = "ACTOR_KIND", extension = "ACTOR_KIND"),
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "tenant",
            label = "Tenant",
            kind = RelationKind.FOREIGN_KEY,
            targetSpecName = "Tenant",
            targetEntity = "Tenant",
            displayFields = listOf("code"),
            single = true,
            readOnly = true,
        ),
        RelationshipSpec(
            name = "auditLines",
            label = "Changes",
            kind = RelationKind.ONE_TO_MANY,
            targetSpecName = "AuditLine",
            targetEntity = "Audit Line",
            displayFields = listOf("field"),
            single = false,
            mappedByGraphQlName = "AUHD",
            mappedByModelField = "auhd",
        ),
    ),
    children = emptyList(),
    actions = emptyList(),
    graphQlDocuments = Documents(
        searchDocument = "query AuditHeaderSearch(\$request: AuditHeaderSearchRequestInput!) {\n  searchAuditHeaders(request: \$request) {\n    rows {\n      pid\n      tstamp\n      txn\n      action\n      entity\n      refPid\n      actorKind\n      actor\n      actorPid\n      via\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        listDocument = null,
        getDocument = "query AuditHeaderGet(\$pid: ID!) {\n  auditHeader(pid: \$pid) {\n    pid\n    tstamp\n    txn\n    action\n    entity\n    refPid\n    actorKind\n    actor\n    actorPid\n    via\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        saveDocument = null,
        deleteDocument = null,
    ),
    getQueryName = "auditHeader",
    pluralName = "auditHeaders",
    searchQueryName = "searchAuditHeaders",
    searchRequestArgName = "request",
    searchReturnsList = false,
    upsertMutationName = null,
    deleteMutationName = null,
)
