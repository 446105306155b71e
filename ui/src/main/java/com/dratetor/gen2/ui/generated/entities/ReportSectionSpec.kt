/*
 * Builds one top-level EntitySpec value that describes the ReportSection record, a non-link entity
 * displayed by its label. It points to one Report through a non-nullable foreign key and reaches
 * its ReportColumn rows through a one-to-many relationship. The reference field report, the report
 * column and the report relationship share one name. Every document selects report's pid and code,
 * which matches that relationship's displayFields. The reportColumns relationship has no field,
 * column or document selection here. Instead it names ReportColumn's inverse member reportSection
 * and the link member REPORT_SECTION, and it is marked creatable.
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
 * Four fields (seq, label, overPath and groupBy) set editable = true, and of these seq and label
 * are also required; lck sets neither flag, yet search, get and upsert all select it while no
 * column shows it. Each sortable column's sortKey and filterKey are its key in upper snake case,
 * so overPath becomes OVER_PATH and groupBy becomes GROUP_BY; the report column has neither.
 * Inside the raw strings, ${'$'} yields a literal $, giving $pid and $input, and trimMargin
 * removes the indentation through each |. The list document is null while listField names
 * reportSections.
 */
public val reportSectionSpec: EntitySpec = EntitySpec(
    name = "ReportSection",
    label = "Report Section",
    checkpoint = "SCREEN_CRUD_REPORT_SECTION",
    writeCode = "REPORT_SECTION_WRITE",
    linkTable = false,
    displayFields = listOf("label"),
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
            name = "label",
            label = "Label",
            control = Control.TEXT,
            editable = true,
            required = true
        ),
        FieldSpec(
            name = "overPath",
            label = "Over Path",
            control = Control.TEXT,
            editable = true
        ),
        FieldSpec(
            name = "groupBy",
            label = "Group By",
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
            key = "label",
            label = "Label",
            sortKey = "LABEL",
            filterKey = "LABEL"
        ),
        ColumnSpec(
            key = "overPath",
            label = "Over Path",
            sortKey = "OVER_PATH",
            filterKey = "OVER_PATH"
        ),
        ColumnSpec(
            key = "groupBy",
            label = "Group By",
            sortKey = "GROUP_BY",
            filterKey = "GROUP_BY"
        ),
        ColumnSpec(
            key = "report",
            label = "Report"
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
        ),
        RelationshipSpec(
            name = "reportColumns",
            label = "Report Columns",
            kind = RelationKind.ONE_TO_MANY,
            target = "ReportColumn",
            targetLabel = "Report Column",
            displayFields = listOf("name"),
            nullable = false,
            linkMember = "REPORT_SECTION",
            inverseField = "reportSection",
            creatable = true
        )
    ),
    childCollections = emptyList(),
    owned = emptyList(),
    readOnly = false,
    documents = Documents(
        search = """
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
        list = null,
        get = """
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
        upsert = """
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
        delete = """
          |mutation DeleteReportSection(${'$'}pid: ID!) {
          |  deleteReportSection(pid: ${'$'}pid)
          |}
          """.trimMargin()
    ),
    singleField = "reportSection",
    listField = "reportSections",
    searchField = "searchReportSections",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertReportSection",
    deleteField = "deleteReportSection"
)
