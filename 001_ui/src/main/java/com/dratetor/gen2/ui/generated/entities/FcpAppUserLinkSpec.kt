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
val FcpAppUserLinkSpec = EntitySpec(
    qualifiedName   = "FcpAppUserLink",
    label           = "Fcp App User Link",
    screenCode      = "SCREEN_LINK_FCP_APP_USER_LINK",
    writePermission = "FCP_APP_USER_LINK_WRITE",
    drivenPicker    = true,
    representativeKey = listOf("pid"),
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
            filterable = true,
        ),
        FieldSpec(
            name = "usr",
            label = "Usr",
            control = Control.REFERENCE,
            pickable = true,
        ),
        FieldSpec(
            name = "fcp",
            label = "Fcp",
            control = Control.REFERENCE,
            required = true,
            pickable = true,
        ),
    ),
    columns = listOf(
        ColumnSpec(name = "revoked", label = "Revoked", graphqlField = "REVOKED", sortField = "REVOKED"),
        ColumnSpec(name = "usr", label = "Usr"),
        ColumnSpec(name = "fcp", label = "Fcp"),
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "usr",
            label = "Usr",
            kind = RelationKind.FOREIGN_KEY,
            targetQualifiedName = "AppUser",
            targetLabel = "App User",
            pickerFields = listOf("username"),
            readOnly = true,
            picker = appUserPicker,
        ),
        RelationshipSpec(
            name = "fcp",
            label = "Fcp",
            kind = RelationKind.FOREIGN_KEY,
            targetQualifiedName = "FunctionCheckpoint",
            targetLabel = "Function Checkpoint",
            pickerFields = listOf("code"),
            readOnly = false,
            picker = functionCheckpointPicker,
        ),
    ),
    keyAliases = listOf(),
    defaultOrder = listOf(),
    readOnly = false,
    singularQuery = "fcpAppUserLink",
    pluralQuery   = "fcpAppUserLinks",
    searchQuery   = "searchFcpAppUserLinks",
    searchInputName = "request",
    linkActor = false,
    upsertMutation = "upsertFcpAppUserLink",
    deleteMutation = "deleteFcpAppUserLink",
    documents = Documents(
        searchQuery = "query FcpAppUserLinkSearch(\$request: FcpAppUserLinkSearchRequestInput!) {\n  searchFcpAppUserLinks(request: \$request) {\n    rows {\n      pid\n      revoked\n      usr {\n        pid\n        username\n      }\n      fcp {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        linkPairQuery = null,
        getQuery = "query FcpAppUserLinkGet(\$pid: ID!) {\n  fcpAppUserLink(pid: \$pid) {\n    pid\n    revoked\n    usr {\n      pid\n      username\n    }\n    fcp {\n      pid\n      code\n    }\n  }\n}",
        upsertMutation = "mutation UpsertFcpAppUserLink(\$input: FcpAppUserLinkInput!) {\n  upsertFcpAppUserLink(input: \$input) {\n    pid\n    revoked\n    usr {\n      pid\n      username\n    }\n    fcp {\n      pid\n      code\n    }\n  }\n}",
        deleteMutation = "mutation DeleteFcpAppUserLink(\$pid: ID!) {\n  deleteFcpAppUserLink(pid: \$pid)\n}",
    ),
)
