/*
 * Defines the ReportParam entity as one EntitySpec value for the crud UI: its form fields, six
 * sortable and filterable grid columns, one mandatory foreign key to Report, and the GraphQL
 * documents to search, fetch one, upsert and delete rows. The search, get and upsert documents
 * each select the same ten scalar fields plus pid and code inside report, so adding, renaming or
 * dropping a field means editing the field list and all three selections together. list is null,
 * so no list query is declared, and delete takes only a pid and returns a bare value with no
 * selection set.
 */
package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.reportPicker

/**
 * Each column's sortKey and filterKey are its key in upper snake case, so targetEntity gives
 * TARGET_ENTITY and boundPath gives BOUND_PATH; required, dflt, lck and report get no grid column.
 * The field named required is a checkbox that is itself flagged required = true, which is separate
 * from that flag on other fields. targetEntity and dflt are optional, while pid and lck are not
 * editable. The relationship shows the report by code, matching the code selected inside report in
 * the search, get and upsert documents, and searchArg repeats their request variable name.
 */
public val reportParamSpec: EntitySpec = EntitySpec(
    name = "ReportParam",
    label = "Report Param",
    checkpoint = "SCREEN_CRUD_REPORT_PARAM",
    writeCode = "REPORT_PARAM_WRITE",
    linkTable = false,
    displayFields = listOf("name"),
    fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            required = true
        ),
        FieldSpec(
            name = "seq",
            label = "Seq",
            control = Control.INTEGER,
            editable = true,
            required = true
        ),
        FieldSpec(
            name = "name",
            label = "Name",
            control = Control.TEXT,
            editable = true,
            required = true
        ),
        FieldSpec(
            name = "label",
            label = "Label",
            control = Control.TEXT,
            editable = true,
            required = true
        ),
        FieldSpec(
            name = "kind",
            label = "Kind",
            control = Control.TEXT,
            editable = true,
            required = true
        ),
        FieldSpec(
            name = "targetEntity",
            label = "Target Entity",
            control = Control.TEXT,
            editable = true
        ),
        FieldSpec(
            name = "boundPath",
            label = "Bound Path",
            control = Control.TEXT,
            editable = true,
            required = true
        ),
        FieldSpec(
            name = "required",
            label = "Required",
            control = Control.CHECKBOX,
            editable = true,
            required = true
        ),
        FieldSpec(
            name = "dflt",
            label = "Dflt",
            control = Control.TEXT,
            editable = true
        ),
        FieldSpec(
            name = "lck",
            label = "Lck",
            control = Control.INTEGER
        ),
        FieldSpec(
            name = "report",
            label = "Report",
            control = Control.REFERENCE,
            required = true,
            sentAsReference = true
        )
    ),
    columns = listOf(
        ColumnSpec(
            key = "seq",
            label = "Seq",
            sortKey = "SEQ",
            filterKey = "SEQ"
        ),
        ColumnSpec(
            key = "name",
            label = "Name",
            sortKey = "NAME",
            filterKey = "NAME"
        ),
        ColumnSpec(
            key = "label",
            label = "Label",
            sortKey = "LABEL",
            filterKey = "LABEL"
        ),
        ColumnSpec(
            key = "kind",
            label = "Kind",
            sortKey = "KIND",
            filterKey = "KIND"
        ),
        ColumnSpec(
            key = "targetEntity",
            label = "Target Entity",
            sortKey = "TARGET_ENTITY",
            filterKey = "TARGET_ENTITY"
        ),
        ColumnSpec(
            key = "boundPath",
            label = "Bound Path",
            sortKey = "BOUND_PATH",
            filterKey = "BOUND_PATH"
        )
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "report",
            label = "Report",
            kind = RelationKind.FOREIGN_KEY,
            target = "Report",
            targetLabel = "Report",
            displayFields = listOf("code"),
            nullable = false,
            picker = reportPicker
        )
    ),
    childCollections = emptyList(),
    owned = emptyList(),
    readOnly = false,
    documents = Documents(
        search = """
          |query ReportParamSearch(${'$'}request: ReportParamSearchRequestInput!) {
          |  searchReportParams(request: ${'$'}request) {
          |    rows {
          |      pid
          |      seq
          |      name
          |      label
          |      kind
          |      targetEntity
          |      boundPath
          |      required
          |      dflt
          |      lck
          |      report {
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
          |query ReportParamGet(${'$'}pid: ID!) {
          |  reportParam(pid: ${'$'}pid) {
          |    pid
          |    seq
          |    name
          |    label
          |    kind
          |    targetEntity
          |    boundPath
          |    required
          |    dflt
          |    lck
          |    report {
          |      pid
          |      code
          |    }
          |  }
          |}
          """.trimMargin(),
        upsert = """
          |mutation UpsertReportParam(${'$'}input: ReportParamInput!) {
          |  upsertReportParam(input: ${'$'}input) {
          |    pid
          |    seq
          |    name
          |    label
          |    kind
          |    targetEntity
          |    boundPath
          |    required
          |    dflt
          |    lck
          |    report {
          |      pid
          |      code
          |    }
          |  }
          |}
          """.trimMargin(),
        delete = """
          |mutation DeleteReportParam(${'$'}pid: ID!) {
          |  deleteReportParam(pid: ${'$'}pid)
          |}
          """.trimMargin()
    ),
    singleField = "reportParam",
    listField = "reportParams",
    searchField = "searchReportParams",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertReportParam",
    deleteField = "deleteReportParam"
)
