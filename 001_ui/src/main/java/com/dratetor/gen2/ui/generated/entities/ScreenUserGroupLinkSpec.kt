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
 * This is a link row: rootIsLink is true and the natural key is level alone. Two links that differ
 * only in fcp or usrGrp therefore share the same default key. Both references are marked required
 * and allowBlankRef together, and both relationships are writable = false, unlike the tenant
 * reference in ReportSpec. The fcp and usrGrp columns are given without the two extra column keys
 * that level carries. Each reference is selected as pid plus code, matching the single "code"
 * display field its relationship lists. Changing a relationship's display fields means changing
 * those three selections too. The delete mutation returns a scalar, so it has no selection set.
 */
val ScreenUserGroupLinkSpec: EntitySpec = EntitySpec(
    entityName = "ScreenUserGroupLink",
    screenLabel = "Screen User Group Link",
    screenCode = "SCREEN_LINK_SCREEN_USER_GROUP_LINK",
    writeVisibleTo = "SCREEN_USER_GROUP_LINK_WRITE",
    rootIsLink = true,
    naturalKeyDefault = listOf("level"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT, required = true),
        FieldSpec("level", "Level", Control.TEXT, required = true, visibleDefault = true),
        FieldSpec("lck", "Lck", Control.INTEGER),
        FieldSpec("fcp", "Fcp", Control.REFERENCE, required = true, allowBlankRef = true),
        FieldSpec("usrGrp", "Usr Grp", Control.REFERENCE, required = true, allowBlankRef = true),
    ),
    columns = listOf(
        ColumnSpec("level", "Level", "LEVEL", "LEVEL"),
        ColumnSpec("fcp", "Fcp"),
        ColumnSpec("usrGrp", "Usr Grp"),
    ),
    relationships = listOf(
        RelationshipSpec("fcp", "Fcp", RelationKind.FOREIGN_KEY, "FunctionCheckpoint", "Function Checkpoint", listOf("code"), writable = false, picker = functionCheckpointPicker),
        RelationshipSpec("usrGrp", "Usr Grp", RelationKind.FOREIGN_KEY, "UserGroup", "User Group", listOf("code"), writable = false, picker = userGroupPicker),
    ),
    emptyList(),
    emptyList(),
    false,
    entityListField = "screenUserGroupLink",
    entitiesListField = "screenUserGroupLinks",
    searchField = "searchScreenUserGroupLinks",
    searchArgName = "request",
    searchCanShardFallback = false,
    upsertField = "upsertScreenUserGroupLink",
    deleteField = "deleteScreenUserGroupLink",
    documents =
        Documents(
            searchQuery = """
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
            shardQuery = null,
            detailQuery = """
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
            upsertMutation = """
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
            deleteMutation = """
            |mutation DeleteScreenUserGroupLink(${'$'}pid: ID!) {
            |  deleteScreenUserGroupLink(pid: ${'$'}pid)
            |}
            """.trimMargin(),
        ),
)
