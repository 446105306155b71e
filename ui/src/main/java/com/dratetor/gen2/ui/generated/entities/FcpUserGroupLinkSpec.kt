/*
 * Builds one top-level EntitySpec value that describes the FcpUserGroupLink record. The record is
 * flagged as a link table and joins a FunctionCheckpoint to a UserGroup through two non-nullable
 * foreign keys. The field list, the table columns and the relationships all use the same member
 * names: pid, revoked, fcp and usrGrp. The four GraphQL documents select those same members. For
 * each linked record they read pid and code, which matches the relationships' displayFields of
 * code.
 */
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
 * Only revoked sets editable = true, and only the revoked column carries a sortKey and filterKey,
 * which are its key in upper case (revoked becomes REVOKED); the fcp and usrGrp columns get
 * neither. pid is a field and the display field but has no column. In each document, ${'$'} puts a
 * literal dollar sign into the raw string, since a bare $ would start a Kotlin template, and
 * trimMargin strips everything through each line's |, so '           |  searchFcpUserGroupLinks('
 * becomes '  searchFcpUserGroupLinks('. singleField, searchField, upsertField and deleteField name
 * the root fields those documents call; list is null while listField is still set.
 */
public val fcpUserGroupLinkSpec: EntitySpec = EntitySpec(
    name = "FcpUserGroupLink",
    label = "Fcp User Group Link",
    checkpoint = "SCREEN_LINK_FCP_USER_GROUP_LINK",
    writeCode = "FCP_USER_GROUP_LINK_WRITE",
    linkTable = true,
    displayFields = listOf("pid"),
    fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            required = true
        ),
        FieldSpec(
            name = "revoked",
            label = "Revoked",
            control = Control.CHECKBOX,
            editable = true
        ),
        FieldSpec(
            name = "fcp",
            label = "Fcp",
            control = Control.REFERENCE,
            required = true,
            sentAsReference = true
        ),
        FieldSpec(
            name = "usrGrp",
            label = "Usr Grp",
            control = Control.REFERENCE,
            required = true,
            sentAsReference = true
        )
    ),
    columns = listOf(
        ColumnSpec(
            key = "revoked",
            label = "Revoked",
            sortKey = "REVOKED",
            filterKey = "REVOKED"
        ),
        ColumnSpec(
            key = "fcp",
            label = "Fcp"
        ),
        ColumnSpec(
            key = "usrGrp",
            label = "Usr Grp"
        )
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "fcp",
            label = "Fcp",
            kind = RelationKind.FOREIGN_KEY,
            target = "FunctionCheckpoint",
            targetLabel = "Function Checkpoint",
            displayFields = listOf("code"),
            nullable = false,
            picker = functionCheckpointPicker
        ),
        RelationshipSpec(
            name = "usrGrp",
            label = "Usr Grp",
            kind = RelationKind.FOREIGN_KEY,
            target = "UserGroup",
            targetLabel = "User Group",
            displayFields = listOf("code"),
            nullable = false,
            picker = userGroupPicker
        )
    ),
    childCollections = emptyList(),
    owned = emptyList(),
    readOnly = false,
    documents = Documents(
        search = """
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
        list = null,
        get = """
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
        upsert = """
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
        delete = """
          |mutation DeleteFcpUserGroupLink(${'$'}pid: ID!) {
          |  deleteFcpUserGroupLink(pid: ${'$'}pid)
          |}
          """.trimMargin()
    ),
    singleField = "fcpUserGroupLink",
    listField = "fcpUserGroupLinks",
    searchField = "searchFcpUserGroupLinks",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertFcpUserGroupLink",
    deleteField = "deleteFcpUserGroupLink"
)
