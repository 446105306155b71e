package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.tenantPicker

/**
 * Form fields, list columns and the selections in every GraphQL document name the same properties.
 * Each row-returning document selects pid, lck and the tenant's pid and code alongside the visible
 * fields, so a field added here also belongs in all three of them. None of the ONE_TO_MANY
 * relationships is selected by any document. The three unnamed arguments after relationships, two
 * empty lists and false, bind by parameter position. Kotlin only accepts them after the named
 * arguments because those stay in declaration order. shardQuery is null while
 * searchCanShardFallback is false. ${'$'} puts a literal dollar into the raw strings, so $request
 * and $pid reach the server as GraphQL variables rather than Kotlin templates. trimMargin then
 * strips each line up to its '|'.
 */
val ReportSpec: EntitySpec = EntitySpec(
    entityName = "Report",
    screenLabel = "Report",
    screenCode = "SCREEN_CRUD_REPORT",
    writeVisibleTo = "REPORT_WRITE",
    rootIsLink = false,
    naturalKeyDefault = listOf("code"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT, required = true),
        FieldSpec("code", "Code", Control.TEXT, required = true, visibleDefault = true),
        FieldSpec("label", "Label", Control.TEXT, required = true, visibleDefault = true),
        FieldSpec("rootEntity", "Root Entity", Control.TEXT, required = true, visibleDefault = true),
        FieldSpec("overlayRef", "Overlay Ref", Control.TEXT, visibleDefault = true),
        FieldSpec("lck", "Lck", Control.INTEGER),
        FieldSpec("tenant", "Tenant", Control.REFERENCE, allowBlankRef = true, tenantScoped = true),
    ),
    columns = listOf(
        ColumnSpec("code", "Code", "CODE", "CODE"),
        ColumnSpec("label", "Label", "LABEL", "LABEL"),
        ColumnSpec("rootEntity", "Root Entity", "ROOT_ENTITY", "ROOT_ENTITY"),
        ColumnSpec("overlayRef", "Overlay Ref", "OVERLAY_REF", "OVERLAY_REF"),
    ),
    relationships = listOf(
        RelationshipSpec("tenant", "Tenant", RelationKind.FOREIGN_KEY, "Tenant", "Tenant", listOf("code"), writable = true, picker = tenantPicker),
        RelationshipSpec("reportParams", "Report Params", RelationKind.ONE_TO_MANY, "ReportParam", "Report Param", listOf("name"), writable = false, visibleDefault = true, backRefGraphql = "REPORT", backRefProp = "report"),
        RelationshipSpec("reportSections", "Report Sections", RelationKind.ONE_TO_MANY, "ReportSection", "Report Section", listOf("label"), writable = false, visibleDefault = true, backRefGraphql = "REPORT", backRefProp = "report"),
    ),
    emptyList(),
    emptyList(),
    false,
    entityListField = "report",
    entitiesListField = "reports",
    searchField = "searchReports",
    searchArgName = "request",
    searchCanShardFallback = false,
    upsertField = "upsertReport",
    deleteField = "deleteReport",
    documents =
        Documents(
            searchQuery = """
            |query ReportSearch(${'$'}request: ReportSearchRequestInput!) {
            |  searchReports(request: ${'$'}request) {
            |    rows {
            |      pid
            |      code
            |      label
            |      rootEntity
            |      overlayRef
            |      lck
            |      tenant {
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
            |query ReportGet(${'$'}pid: ID!) {
            |  report(pid: ${'$'}pid) {
            |    pid
            |    code
            |    label
            |    rootEntity
            |    overlayRef
            |    lck
            |    tenant {
            |      pid
            |      code
            |    }
            |  }
            |}
            """.trimMargin(),
            upsertMutation = """
            |mutation UpsertReport(${'$'}input: ReportInput!) {
            |  upsertReport(input: ${'$'}input) {
            |    pid
            |    code
            |    label
            |    rootEntity
            |    overlayRef
            |    lck
            |    tenant {
            |      pid
            |      code
            |    }
            |  }
            |}
            """.trimMargin(),
            deleteMutation = """
            |mutation DeleteReport(${'$'}pid: ID!) {
            |  deleteReport(pid: ${'$'}pid)
            |}
            """.trimMargin(),
        ),
)
