package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.reportPicker

public val ReportParamSpec: EntitySpec = EntitySpec(
    simpleName = "ReportParam",
    screenTitle = "Report Param",
    screenRouteCode = "SCREEN_CRUD_REPORT_PARAM",
    accessCode = "REPORT_PARAM_WRITE",
    isLinkEntity = false,
    keyFields = listOf("name"),
    fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            mandatory = true
        ),
        FieldSpec(
            name = "seq",
            label = "Seq",
            control = Control.INTEGER,
            updatable = true,
            mandatory = true
        ),
        FieldSpec(
            name = "name",
            label = "Name",
            control = Control.TEXT,
            updatable = true,
            mandatory = true
        ),
        FieldSpec(
            name = "label",
            label = "Label",
            control = Control.TEXT,
            updatable = true,
            mandatory = true
        ),
        FieldSpec(
            name = "kind",
            label = "Kind",
            control = Control.TEXT,
            updatable = true,
            mandatory = true
        ),
        FieldSpec(
            name = "targetEntity",
            label = "Target Entity",
            control = Control.TEXT,
            updatable = true
        ),
        FieldSpec(
            name = "boundPath",
            label = "Bound Path",
            control = Control.TEXT,
            updatable = true,
            mandatory = true
        ),
        FieldSpec(
            name = "required",
            label = "Required",
            control = Control.CHECKBOX,
            updatable = true,
            mandatory = true
        ),
        FieldSpec(
            name = "dflt",
            label = "Dflt",
            control = Control.TEXT,
            updatable = true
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
            mandatory = true,
            reference = true
        )
    ),
    columns = listOf(
        ColumnSpec(
            name = "seq",
            label = "Seq",
            headerLabelCode = "SEQ",
            filterLabelCode = "SEQ"
        ),
        ColumnSpec(
            name = "name",
            label = "Name",
            headerLabelCode = "NAME",
            filterLabelCode = "NAME"
        ),
        ColumnSpec(
            name = "label",
            label = "Label",
            headerLabelCode = "LABEL",
            filterLabelCode = "LABEL"
        ),
        ColumnSpec(
            name = "kind",
            label = "Kind",
            headerLabelCode = "KIND",
            filterLabelCode = "KIND"
        ),
        ColumnSpec(
            name = "targetEntity",
            label = "Target Entity",
            headerLabelCode = "TARGET_ENTITY",
            filterLabelCode = "TARGET_ENTITY"
        ),
        ColumnSpec(
            name = "boundPath",
            label = "Bound Path",
            headerLabelCode = "BOUND_PATH",
            filterLabelCode = "BOUND_PATH"
        )
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "report",
            label = "Report",
            kind = RelationKind.FOREIGN_KEY,
            destination = "Report",
            destinationScreenTitle = "Report",
            displayProperties = listOf("code"),
            useNavigationDrill = false,
            valueObjectExposer = reportPicker
        )
    ),
    subTables = emptyList(),
    actions = emptyList(),
    readOnly = false,
    documents = Documents(
        searchQuery = """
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
        listQuery = null,
        getQuery = """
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
        upsertMutation = """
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
        deleteMutation = """
          |mutation DeleteReportParam(${'$'}pid: ID!) {
          |  deleteReportParam(pid: ${'$'}pid)
          |}
          """.trimMargin()
    ),
    getOperation = "reportParam",
    listOperation = "reportParams",
    searchOperation = "searchReportParams",
    searchRequestArg = "request",
    listOnly = false,
    upsertOperation = "upsertReportParam",
    deleteOperation = "deleteReportParam"
)
