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
 * Spec for entity `AuditLine`.
 *
 * Read-only: there is no upsert or delete mutation.
 **/
val AuditLineSpec = EntitySpec(
    entity = "AuditLine",
    displayName = "Audit Line",
    configPrefix = "SCREEN_CRUD_AUDIT_LINE",
    authority = "AUDIT_LINE_WRITE",
    softDelete = false,
    uniqueBy = listOf("field"),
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
            name = "field",
            label = "Field",
            control = Control.TEXT,
            readOnlyOnEdit = true,
            lookupSourceImplementation = FieldNames.Field("auhd.entity"),
        ),
        FieldSpec(
            name = "oldValue",
            label = "From",
            control = Control.TEXT,
            lookupSourceImplementation = FieldNames.Value("auhd.entity", "field"),
        ),
        FieldSpec(
            name = "newValue",
            label = "To",
            control = Control.TEXT,
            lookupSourceImplementation = FieldNames.Value("auhd.entity", "field"),
        ),
        FieldSpec(
            name = "auhd",
            label = "Change",
            control = Control.REFERENCE,
            readOnlyOnEdit = true,
        ),
    ),
    columns = listOf(
        ColumnSpec(name = "auhd.tstamp", label = "When", relative = "AUHD__TSTAMP", extension = "AUHD__TSTAMP"),
        ColumnSpec(name = "auhd.entity", label = "Record", relative = "AUHD__ENTITY", extension = "AUHD__ENTITY"),
        ColumnSpec(name = "field", label = "Field", relative = "FIELD", extension = "FIELD"),
        ColumnSpec(name = "oldValue", label = "From", relative = "OLD_VALUE", extension = "OLD_VALUE"),
        ColumnSpec(name = "newValue", label = "To", relative = "NEW_VALUE", extension = "NEW_VALUE"),
        ColumnSpec(name = "auhd.actor", label = "By", relative = "AUHD__ACTOR", extension = "AUHD__ACTOR"),
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "auhd",
            label = "Change",
            kind = RelationKind.FOREIGN_KEY,
            targetSpecName = "AuditHeader",
            targetEntity = "Audit Header",
            displayFields = listOf("tstamp", "entity"),
            single = false,
            readOnly = true,
        ),
    ),
    children = emptyList(),
    actions = emptyList(),
    graphQlDocuments = Documents(
        searchDocument = "query AuditLineSearch(\$request: AuditLineSearchRequestInput!) {\n  searchAuditLines(request: \$request) {\n    rows {\n      pid\n      field\n      oldValue\n      newValue\n      auhd {\n        pid\n        tstamp\n        entity\n      }\n      auhd {\n        pid\n        actor\n      }\n    }\n    totalRows\n  }\n}",
        listDocument = null,
        getDocument = "query AuditLineGet(\$pid: ID!) {\n  auditLine(pid: \$pid) {\n    pid\n    field\n    oldValue\n    newValue\n    auhd {\n      pid\n      tstamp\n      entity\n    }\n  }\n}",
        saveDocument = null,
        deleteDocument = null,
    ),
    getQueryName = "auditLine",
    pluralName = "auditLines",
    searchQueryName = "searchAuditLines",
    searchRequestArgName = "request",
    searchReturnsList = false,
    upsertMutationName = null,
    deleteMutationName = null,
)
