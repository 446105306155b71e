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
val auditHeaderSpec = EntitySpec(
    name = "AuditHeader",
    label = "Audit Header",
    checkpoint = "SCREEN_CRUD_AUDIT_HEADER",
    writeCode = "AUDIT_HEADER_WRITE",
    linkTable = false,
    displayFields = listOf("tstamp", "entity"),
    // readOnly: no write mutations.
    readOnly = true,
    fields = listOf(
        // pid is the system identifier; read-only on edit.
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            required = true,
        ),
        FieldSpec(
            name = "tstamp",
            label = "When",
            control = Control.DATETIME,
            required = true,
        ),
        FieldSpec(
            name = "txn",
            label = "Save",
            control = Control.TEXT,
            required = true,
        ),
        FieldSpec(
            name = "action",
            label = "Action",
            control = Control.CHOICE,
            required = true,
            options = listOf("CREATE", "READ", "UPDATE", "DELETE", "POST", "DRAFT"),
        ),
        FieldSpec(
            name = "entity",
            label = "Record",
            control = Control.TEXT,
            required = true,
            names = FieldNames.Entity,
        ),
        FieldSpec(
            name = "refPid",
            label = "Record ID",
            control = Control.TEXT,
            required = true,
        ),
        FieldSpec(
            name = "actorKind",
            label = "By Whom",
            control = Control.TEXT,
            required = true,
        ),
        FieldSpec(
            name = "actor",
            label = "By",
            control = Control.TEXT,
            required = true,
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
        ColumnSpec(key = "tstamp", label = "When", sortKey = "TSTAMP", filterKey = "TSTAMP"),
        ColumnSpec(key = "action", label = "Action", sortKey = "ACTION", filterKey = "ACTION"),
        ColumnSpec(key = "entity", label = "Record", sortKey = "ENTITY", filterKey = "ENTITY"),
        ColumnSpec(key = "refPid", label = "Record ID", sortKey = "REF_PID", filterKey = "REF_PID"),
        ColumnSpec(key = "actor", label = "By", sortKey = "ACTOR", filterKey = "ACTOR"),
        ColumnSpec(key = "actorKind", label = "By Whom", sortKey = "ACTOR_KIND", filterKey = "ACTOR_KIND"),
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "tenant",
            label = "Tenant",
            kind = RelationKind.FOREIGN_KEY,
            target = "Tenant",
            targetLabel = "Tenant",
            displayFields = listOf("code"),
            nullable = true,
            owned = true,
        ),
        RelationshipSpec(
            name = "auditLines",
            label = "Changes",
            kind = RelationKind.ONE_TO_MANY,
            target = "AuditLine",
            targetLabel = "Audit Line",
            displayFields = listOf("field"),
            nullable = false,
            linkMember = "AUHD",
            inverseField = "auhd",
        ),
    ),
    childCollections = emptyList(),
    owned = emptyList(),
    documents = Documents(
        search = "query AuditHeaderSearch(\$request: AuditHeaderSearchRequestInput!) {\n  searchAuditHeaders(request: \$request) {\n    rows {\n      pid\n      tstamp\n      txn\n      action\n      entity\n      refPid\n      actorKind\n      actor\n      actorPid\n      via\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        list = null,
        get = "query AuditHeaderGet(\$pid: ID!) {\n  auditHeader(pid: \$pid) {\n    pid\n    tstamp\n    txn\n    action\n    entity\n    refPid\n    actorKind\n    actor\n    actorPid\n    via\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsert = null,
        delete = null,
    ),
    singleField = "auditHeader",
    listField = "auditHeaders",
    searchField = "searchAuditHeaders",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = null,
    deleteField = null,
)
