package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.functionCheckpointPicker
import com.dratetor.gen2.ui.generated.userGroupPicker

/**
 * Link entity joining a FunctionCheckpoint to a UserGroup, keyed by pid alone. Only revoked is
 * marked updatable. fcp and usrGrp are mandatory references but are not marked updatable. Unlike
 * the Report specs, it has no lck field, and none of its documents select one. Each relationship
 * shows its target by code, so every document selects pid and code inside fcp and usrGrp. Changing
 * a display property therefore means editing all three selection sets. The revoked column carries
 * header and filter label codes; the two reference columns carry none. Inside the raw strings,
 * ${'$'} yields a literal dollar sign, because a bare $request would be read as a Kotlin template.
 * trimMargin then drops everything up to each leading bar. searchRequestArg must equal the
 * variable name declared in searchQuery.
 */
public val FcpUserGroupLinkSpec: EntitySpec = EntitySpec(
    simpleName = "FcpUserGroupLink",
    screenTitle = "Fcp User Group Link",
    screenRouteCode = "SCREEN_LINK_FCP_USER_GROUP_LINK",
    accessCode = "FCP_USER_GROUP_LINK_WRITE",
    isLinkEntity = true,
    keyFields = listOf("pid"),
    fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            mandatory = true
        ),
        FieldSpec(
            name = "revoked",
            label = "Revoked",
            control = Control.CHECKBOX,
            updatable = true
        ),
        FieldSpec(
            name = "fcp",
            label = "Fcp",
            control = Control.REFERENCE,
            mandatory = true,
            reference = true
        ),
        FieldSpec(
            name = "usrGrp",
            label = "Usr Grp",
            control = Control.REFERENCE,
            mandatory = true,
            reference = true
        )
    ),
    columns = listOf(
        ColumnSpec(
            name = "revoked",
            label = "Revoked",
            headerLabelCode = "REVOKED",
            filterLabelCode = "REVOKED"
        ),
        ColumnSpec(
            name = "fcp",
            label = "Fcp"
        ),
        ColumnSpec(
            name = "usrGrp",
            label = "Usr Grp"
        )
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "fcp",
            label = "Fcp",
            kind = RelationKind.FOREIGN_KEY,
            destination = "FunctionCheckpoint",
            destinationScreenTitle = "Function Checkpoint",
            displayProperties = listOf("code"),
            useNavigationDrill = false,
            valueObjectExposer = functionCheckpointPicker
        ),
        RelationshipSpec(
            name = "usrGrp",
            label = "Usr Grp",
            kind = RelationKind.FOREIGN_KEY,
            destination = "UserGroup",
            destinationScreenTitle = "User Group",
            displayProperties = listOf("code"),
            useNavigationDrill = false,
            valueObjectExposer = userGroupPicker
        )
    ),
    subTables = emptyList(),
    actions = emptyList(),
    readOnly = false,
    documents = Documents(
        searchQuery = """
          |query FcpUserGroupLinkSearch(${'$'}request: FcpUserGroupLinkSearchRequestInput!) {
          |  searchFcpUserGroupLinks(request: ${'$'}request) {
          |    rows {
          |      pid
          |      revoked
          |      fcp {
          |        pid
          |        code
          |      }
          |      usrGrp {
          |        pid
          |        code
          |      }
          |    }
          |    totalRows
          |  }
          |}
          """.trimMargin(),
        listQuery = null,
        getQuery = """
          |query FcpUserGroupLinkGet(${'$'}pid: ID!) {
          |  fcpUserGroupLink(pid: ${'$'}pid) {
          |    pid
          |    revoked
          |    fcp {
          |      pid
          |      code
          |    }
          |    usrGrp {
          |      pid
          |      code
          |    }
          |  }
          |}
          """.trimMargin(),
        upsertMutation = """
          |mutation UpsertFcpUserGroupLink(${'$'}input: FcpUserGroupLinkInput!) {
          |  upsertFcpUserGroupLink(input: ${'$'}input) {
          |    pid
          |    revoked
          |    fcp {
          |      pid
          |      code
          |    }
          |    usrGrp {
          |      pid
          |      code
          |    }
          |  }
          |}
          """.trimMargin(),
        deleteMutation = """
          |mutation DeleteFcpUserGroupLink(${'$'}pid: ID!) {
          |  deleteFcpUserGroupLink(pid: ${'$'}pid)
          |}
          """.trimMargin()
    ),
    getOperation = "fcpUserGroupLink",
    listOperation = "fcpUserGroupLinks",
    searchOperation = "searchFcpUserGroupLinks",
    searchRequestArg = "request",
    listOnly = false,
    upsertOperation = "upsertFcpUserGroupLink",
    deleteOperation = "deleteFcpUserGroupLink"
)
