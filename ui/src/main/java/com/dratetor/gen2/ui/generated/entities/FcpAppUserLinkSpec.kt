package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.functionCheckpointPicker

// Entity: FcpAppUserLink (Fcp App User Link) — SCREEN_LINK_FCP_APP_USER_LINK
val fcpAppUserLinkSpec = EntitySpec(
    name   = "FcpAppUserLink",
    label           = "Fcp App User Link",
    checkpoint      = "SCREEN_LINK_FCP_APP_USER_LINK",
    writeCode = "FCP_APP_USER_LINK_WRITE",
    linkTable    = true,
    displayFields = listOf("pid"),
    fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            required = true,
        ),
        FieldSpec(
            name = "revoked",
            label = "Revoked",
            control = Control.CHECKBOX,
            editable = true,
        ),
        FieldSpec(
            name = "usr",
            label = "Usr",
            control = Control.REFERENCE,
            sentAsReference = true,
        ),
        FieldSpec(
            name = "fcp",
            label = "Fcp",
            control = Control.REFERENCE,
            required = true,
            sentAsReference = true,
        ),
    ),
    columns = listOf(
        ColumnSpec(key = "revoked", label = "Revoked", sortKey = "REVOKED", filterKey = "REVOKED"),
        ColumnSpec(key = "usr", label = "Usr"),
        ColumnSpec(key = "fcp", label = "Fcp"),
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "usr",
            label = "Usr",
            kind = RelationKind.FOREIGN_KEY,
            target = "AppUser",
            targetLabel = "App User",
            displayFields = listOf("username"),
            nullable = true,
            picker = appUserPicker,
        ),
        RelationshipSpec(
            name = "fcp",
            label = "Fcp",
            kind = RelationKind.FOREIGN_KEY,
            target = "FunctionCheckpoint",
            targetLabel = "Function Checkpoint",
            displayFields = listOf("code"),
            nullable = false,
            picker = functionCheckpointPicker,
        ),
    ),
    childCollections = listOf(),
    owned = listOf(),
    readOnly = false,
    singleField = "fcpAppUserLink",
    listField   = "fcpAppUserLinks",
    searchField   = "searchFcpAppUserLinks",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertFcpAppUserLink",
    deleteField = "deleteFcpAppUserLink",
    documents = Documents(
        search = "query FcpAppUserLinkSearch(\$request: FcpAppUserLinkSearchRequestInput!) {\n  searchFcpAppUserLinks(request: \$request) {\n    rows {\n      pid\n      revoked\n      usr {\n        pid\n        username\n      }\n      fcp {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        list = null,
        get = "query FcpAppUserLinkGet(\$pid: ID!) {\n  fcpAppUserLink(pid: \$pid) {\n    pid\n    revoked\n    usr {\n      pid\n      username\n    }\n    fcp {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertFcpAppUserLink(\$input: FcpAppUserLinkInput!) {\n  upsertFcpAppUserLink(input: \$input) {\n    pid\n    revoked\n    usr {\n      pid\n      username\n    }\n    fcp {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteFcpAppUserLink(\$pid: ID!) {\n  deleteFcpAppUserLink(pid: \$pid)\n}",
    ),
)
