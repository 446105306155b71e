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
val auditLineSpec = EntitySpec(
    name = "AuditLine",
    label = "Audit Line",
    checkpoint = "SCREEN_CRUD_AUDIT_LINE",
    writeCode = "AUDIT_LINE_WRITE",
    linkTable = false,
    displayFields = listOf("field"),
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
            name = "field",
            label = "Field",
            control = Control.TEXT,
            required = true,
            names = FieldNames.Field("auhd.entity"),
        ),
        FieldSpec(
            name = "oldValue",
            label = "From",
            control = Control.TEXT,
            names = FieldNames.Value("auhd.entity", "field"),
        ),
        FieldSpec(
            name = "newValue",
            label = "To",
            control = Control.TEXT,
            names = FieldNames.Value("auhd.entity", "field"),
        ),
        FieldSpec(
            name = "auhd",
            label = "Change",
            control = Control.REFERENCE,
            required = true,
        ),
    ),
    columns = listOf(
        ColumnSpec(key = "auhd.tstamp", label = "When", sortKey = "AUHD__TSTAMP", filterKey = "AUHD__TSTAMP"),
        ColumnSpec(key = "auhd.entity", label = "Record", sortKey = "AUHD__ENTITY", filterKey = "AUHD__ENTITY"),
        ColumnSpec(key = "field", label = "Field", sortKey = "FIELD", filterKey = "FIELD"),
        ColumnSpec(key = "oldValue", label = "From", sortKey = "OLD_VALUE", filterKey = "OLD_VALUE"),
        ColumnSpec(key = "newValue", label = "To", sortKey = "NEW_VALUE", filterKey = "NEW_VALUE"),
        ColumnSpec(key = "auhd.actor", label = "By", sortKey = "AUHD__ACTOR", filterKey = "AUHD__ACTOR"),
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "auhd",
            label = "Change",
            kind = RelationKind.FOREIGN_KEY,
            target = "AuditHeader",
            targetLabel = "Audit Header",
            displayFields = listOf("tstamp", "entity"),
            nullable = false,
            owned = true,
        ),
    ),
    childCollections = emptyList(),
    owned = emptyList(),
    documents = Documents(
        search = "query AuditLineSearch(\$request: AuditLineSearchRequestInput!) {\n  searchAuditLines(request: \$request) {\n    rows {\n      pid\n      field\n      oldValue\n      newValue\n      auhd {\n        pid\n        tstamp\n        entity\n      }\n      auhd {\n        pid\n        actor\n      }\n    }\n    totalRows\n  }\n}",
        list = null,
        get = "query AuditLineGet(\$pid: ID!) {\n  auditLine(pid: \$pid) {\n    pid\n    field\n    oldValue\n    newValue\n    auhd {\n      pid\n      tstamp\n      entity\n    }\n  }\n}",
        upsert = null,
        delete = null,
    ),
    singleField = "auditLine",
    listField = "auditLines",
    searchField = "searchAuditLines",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = null,
    deleteField = null,
)
