/*
 * Builds one constant describing the ScreenUserGroupLink record, flagged as a link table. The
 * record joins a FunctionCheckpoint held in fcp to a UserGroup held in usrGrp and stores a
 * required text level between them. Both references are required fields sent as references and
 * non-nullable foreign keys, each with its own picker, and both show code. Unlike Report, it
 * declares no tenant field. The value also names the GraphQL operations and holds their query
 * text.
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
 * level is the only display field and the only column that passes two extra uppercase strings; the
 * fcp and usrGrp columns give only a name and a label. The search rows, get and upsert selections
 * each request pid, level and lck, then fcp and usrGrp expanded to pid and code, matching the code
 * listed on both relationships. In the raw strings, ${'$'} gives a literal dollar sign for GraphQL
 * variables, and trimMargin strips indentation through each bar. list is null, search returns
 * totalRows beside rows, and delete takes only pid and returns a scalar.
 */
val screenUserGroupLinkSpec: EntitySpec = EntitySpec(
    name = "ScreenUserGroupLink",
    label = "Screen User Group Link",
    checkpoint = "SCREEN_LINK_SCREEN_USER_GROUP_LINK",
    writeCode = "SCREEN_USER_GROUP_LINK_WRITE",
    linkTable = true,
    displayFields = listOf("level"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT, required = true),
        FieldSpec("level", "Level", Control.TEXT, required = true, editable = true),
        FieldSpec("lck", "Lck", Control.INTEGER),
        FieldSpec("fcp", "Fcp", Control.REFERENCE, required = true, sentAsReference = true),
        FieldSpec("usrGrp", "Usr Grp", Control.REFERENCE, required = true, sentAsReference = true),
    ),
    columns = listOf(
        ColumnSpec("level", "Level", "LEVEL", "LEVEL"),
        ColumnSpec("fcp", "Fcp"),
        ColumnSpec("usrGrp", "Usr Grp"),
    ),
    relationships = listOf(
        RelationshipSpec("fcp", "Fcp", RelationKind.FOREIGN_KEY, "FunctionCheckpoint", "Function Checkpoint", listOf("code"), nullable = false, picker = functionCheckpointPicker),
        RelationshipSpec("usrGrp", "Usr Grp", RelationKind.FOREIGN_KEY, "UserGroup", "User Group", listOf("code"), nullable = false, picker = userGroupPicker),
    ),
    emptyList(),
    emptyList(),
    false,
    singleField = "screenUserGroupLink",
    listField = "screenUserGroupLinks",
    searchField = "searchScreenUserGroupLinks",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertScreenUserGroupLink",
    deleteField = "deleteScreenUserGroupLink",
    documents =
        Documents(
            search = """
            |query ScreenUserGroupLinkSearch(${'$'}request: ScreenUserGroupLinkSearchRequestInput!) {
            |  searchScreenUserGroupLinks(request: ${'$'}request) {
            |    rows {
            |      pid
            |      level
            |      lck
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
            |query ScreenUserGroupLinkGet(${'$'}pid: ID!) {
            |  screenUserGroupLink(pid: ${'$'}pid) {
            |    pid
            |    level
            |    lck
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
            |mutation UpsertScreenUserGroupLink(${'$'}input: ScreenUserGroupLinkInput!) {
            |  upsertScreenUserGroupLink(input: ${'$'}input) {
            |    pid
            |    level
            |    lck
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
            |mutation DeleteScreenUserGroupLink(${'$'}pid: ID!) {
            |  deleteScreenUserGroupLink(pid: ${'$'}pid)
            |}
            """.trimMargin(),
        ),
)
