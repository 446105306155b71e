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
 * Spec for ReportSection rows, each owned by one Report and keyed by label. Label is also what
 * ReportColumnSpec displays when a column points at a section. Besides the report foreign key, it
 * declares a one-to-many reportColumns relation to ReportColumn with inverse column
 * REPORT_SECTION. Its inverse property, reportSection, must keep the name of the field in
 * ReportColumnSpec. None of the documents below select that collection, and subTables is empty.
 * overPath and groupBy are optional text. lck is an integer that is neither mandatory nor
 * updatable and has no grid column. Unlike the four columns before it, the report column has no
 * header or filter label codes. ${'$'} keeps a literal dollar for GraphQL variables, as a bare one
 * would start a Kotlin template. trimMargin cuts each line up to its bar.
 */
public val ReportSectionSpec: EntitySpec = EntitySpec(
    simpleName = "ReportSection",
    screenTitle = "Report Section",
    screenRouteCode = "SCREEN_CRUD_REPORT_SECTION",
    accessCode = "REPORT_SECTION_WRITE",
    isLinkEntity = false,
    keyFields = listOf("label"),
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
            name = "label",
            label = "Label",
            control = Control.TEXT,
            updatable = true,
            mandatory = true
        ),
        FieldSpec(
            name = "overPath",
            label = "Over Path",
            control = Control.TEXT,
            updatable = true
        ),
        FieldSpec(
            name = "groupBy",
            label = "Group By",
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
            name = "label",
            label = "Label",
            headerLabelCode = "LABEL",
            filterLabelCode = "LABEL"
        ),
        ColumnSpec(
            name = "overPath",
            label = "Over Path",
            headerLabelCode = "OVER_PATH",
            filterLabelCode = "OVER_PATH"
        ),
        ColumnSpec(
            name = "groupBy",
            label = "Group By",
            headerLabelCode = "GROUP_BY",
            filterLabelCode = "GROUP_BY"
        ),
        ColumnSpec(
            name = "report",
            label = "Report"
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
        ),
        RelationshipSpec(
            name = "reportColumns",
            label = "Report Columns",
            kind = RelationKind.ONE_TO_MANY,
            destination = "ReportColumn",
            destinationScreenTitle = "Report Column",
            displayProperties = listOf("name"),
            useNavigationDrill = false,
            inverseColumn = "REPORT_SECTION",
            inverseProperty = "reportSection",
            inverseClientGenerated = true
        )
    ),
    subTables = emptyList(),
    actions = emptyList(),
    readOnly = false,
    documents = Documents(
        searchQuery = """
          |query ReportSectionSearch(${'$'}request: ReportSectionSearchRequestInput!) {
          |  searchReportSections(request: ${'$'}request) {
          |    rows {
          |      pid
          |      seq
          |      label
          |      overPath
          |      groupBy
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
          |query ReportSectionGet(${'$'}pid: ID!) {
          |  reportSection(pid: ${'$'}pid) {
          |    pid
          |    seq
          |    label
          |    overPath
          |    groupBy
          |    lck
          |    report {
          |      pid
          |      code
          |    }
          |  }
          |}
          """.trimMargin(),
        upsertMutation = """
          |mutation UpsertReportSection(${'$'}input: ReportSectionInput!) {
          |  upsertReportSection(input: ${'$'}input) {
          |    pid
          |    seq
          |    label
          |    overPath
          |    groupBy
          |    lck
          |    report {
          |      pid
          |      code
          |    }
          |  }
          |}
          """.trimMargin(),
        deleteMutation = """
          |mutation DeleteReportSection(${'$'}pid: ID!) {
          |  deleteReportSection(pid: ${'$'}pid)
          |}
          """.trimMargin()
    ),
    getOperation = "reportSection",
    listOperation = "reportSections",
    searchOperation = "searchReportSections",
    searchRequestArg = "request",
    listOnly = false,
    upsertOperation = "upsertReportSection",
    deleteOperation = "deleteReportSection"
)
