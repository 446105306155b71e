/*
 * Defines the ReportColumn entity as one EntitySpec value for the crud UI: its form fields, six
 * sortable and filterable grid columns, one mandatory foreign key to ReportSection, and the
 * GraphQL documents to search, fetch one, upsert and delete rows. The search, get and upsert
 * documents each select the same ten scalar fields plus pid and label inside reportSection, so
 * adding, renaming or dropping a field means editing the field list and all three selections
 * together. list is null, so no list query is declared, and delete takes only a pid and returns a
 * bare value with no selection set.
 */
package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.reportSectionPicker

/**
 * Each column's sortKey and filterKey are its key in upper snake case, so fieldPath gives
 * FIELD_PATH; format, aggregate, lck and reportSection get no grid column. pid and lck are not
 * editable, and lck, though not required, is selected by search, get and upsert. The
 * relationship's displayFields is label, matching the label selected inside reportSection in those
 * three documents. singleField, searchField, upsertField and deleteField repeat the root fields of
 * the get, search, upsert and delete documents, and searchArg repeats the request variable, so
 * renaming one side means renaming the other.
 */
public val reportColumnSpec: EntitySpec = EntitySpec(
    name = "ReportColumn",
    label = "Report Column",
    checkpoint = "SCREEN_CRUD_REPORT_COLUMN",
    writeCode = "REPORT_COLUMN_WRITE",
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
            name = "fieldPath",
            label = "Field Path",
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
            name = "width",
            label = "Width",
            control = Control.INTEGER,
            editable = true
        ),
        FieldSpec(
            name = "align",
            label = "Align",
            control = Control.TEXT,
            editable = true
        ),
        FieldSpec(
            name = "format",
            label = "Format",
            control = Control.TEXT,
            editable = true
        ),
        FieldSpec(
            name = "aggregate",
            label = "Aggregate",
            control = Control.TEXT,
            editable = true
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
            key = "fieldPath",
            label = "Field Path",
            sortKey = "FIELD_PATH",
            filterKey = "FIELD_PATH"
        ),
        ColumnSpec(
            key = "label",
            label = "Label",
            sortKey = "LABEL",
            filterKey = "LABEL"
        ),
        ColumnSpec(
            key = "width",
            label = "Width",
            sortKey = "WIDTH",
            filterKey = "WIDTH"
        ),
        ColumnSpec(
            key = "align",
            label = "Align",
            sortKey = "ALIGN",
            filterKey = "ALIGN"
        )
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "reportSection",
            label = "Report Section",
            kind = RelationKind.FOREIGN_KEY,
            target = "ReportSection",
            targetLabel = "Report Section",
            displayFields = listOf("label"),
            nullable = false,
            picker = reportSectionPicker
        )
    ),
    childCollections = emptyList(),
    owned = emptyList(),
    readOnly = false,
    documents = Documents(
        search = """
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
        list = null,
        get = """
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
        upsert = """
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
        delete = """
          |mutation DeleteReportColumn(${'$'}pid: ID!) {
          |  deleteReportColumn(pid: ${'$'}pid)
          |}
          """.trimMargin()
    ),
    singleField = "reportColumn",
    listField = "reportColumns",
    searchField = "searchReportColumns",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertReportColumn",
    deleteField = "deleteReportColumn"
)
