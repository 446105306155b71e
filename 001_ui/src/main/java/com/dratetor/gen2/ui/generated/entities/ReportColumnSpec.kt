package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.reportSectionPicker

public val ReportColumnSpec: EntitySpec = EntitySpec(
    simpleName = "ReportColumn",
    screenTitle = "Report Column",
    screenRouteCode = "SCREEN_CRUD_REPORT_COLUMN",
    accessCode = "REPORT_COLUMN_WRITE",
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
            name = "fieldPath",
            label = "Field Path",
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
            name = "width",
            label = "Width",
            control = Control.INTEGER,
            updatable = true
        ),
        FieldSpec(
            name = "align",
            label = "Align",
            control = Control.TEXT,
            updatable = true
        ),
        FieldSpec(
            name = "format",
            label = "Format",
            control = Control.TEXT,
            updatable = true
        ),
        FieldSpec(
            name = "aggregate",
            label = "Aggregate",
            control = Control.TEXT,
            updatable = true
        ),
        FieldSpec(
            name = "lck",
            label = "Lck",
            control = Control.INTEGER
        ),
        FieldSpec(
            name = "reportSection",
            label = "Report Section",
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
            name = "fieldPath",
            label = "Field Path",
            headerLabelCode = "FIELD_PATH",
            filterLabelCode = "FIELD_PATH"
        ),
        ColumnSpec(
            name = "label",
            label = "Label",
            headerLabelCode = "LABEL",
            filterLabelCode = "LABEL"
        ),
        ColumnSpec(
            name = "width",
            label = "Width",
            headerLabelCode = "WIDTH",
            filterLabelCode = "WIDTH"
        ),
        ColumnSpec(
            name = "align",
            label = "Align",
            headerLabelCode = "ALIGN",
            filterLabelCode = "ALIGN"
        )
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "reportSection",
            label = "Report Section",
            kind = RelationKind.FOREIGN_KEY,
            destination = "ReportSection",
            destinationScreenTitle = "Report Section",
            displayProperties = listOf("label"),
            useNavigationDrill = false,
            valueObjectExposer = reportSectionPicker
        )
    ),
    subTables = emptyList(),
    actions = emptyList(),
    readOnly = false,
    documents = Documents(
        searchQuery = """
          |query ReportColumnSearch(${'$'}request: ReportColumnSearchRequestInput!) {
          |  searchReportColumns(request: ${'$'}request) {
          |    rows {
          |      pid
          |      seq
          |      name
          |      fieldPath
          |      label
          |      width
          |      align
          |      format
          |      aggregate
          |      lck
          |      reportSection {
          |        pid
          |        label
          |      }
          |    }
          |    totalRows
          |  }
          |}
          """.trimMargin(),
        listQuery = null,
        getQuery = """
          |query ReportColumnGet(${'$'}pid: ID!) {
          |  reportColumn(pid: ${'$'}pid) {
          |    pid
          |    seq
          |    name
          |    fieldPath
          |    label
          |    width
          |    align
          |    format
          |    aggregate
          |    lck
          |    reportSection {
          |      pid
          |      label
          |    }
          |  }
          |}
          """.trimMargin(),
        upsertMutation = """
          |mutation UpsertReportColumn(${'$'}input: ReportColumnInput!) {
          |  upsertReportColumn(input: ${'$'}input) {
          |    pid
          |    seq
          |    name
          |    fieldPath
          |    label
          |    width
          |    align
          |    format
          |    aggregate
          |    lck
          |    reportSection {
          |      pid
          |      label
          |    }
          |  }
          |}
          """.trimMargin(),
        deleteMutation = """
          |mutation DeleteReportColumn(${'$'}pid: ID!) {
          |  deleteReportColumn(pid: ${'$'}pid)
          |}
          """.trimMargin()
    ),
    getOperation = "reportColumn",
    listOperation = "reportColumns",
    searchOperation = "searchReportColumns",
    searchRequestArg = "request",
    listOnly = false,
    upsertOperation = "upsertReportColumn",
    deleteOperation = "deleteReportColumn"
)
