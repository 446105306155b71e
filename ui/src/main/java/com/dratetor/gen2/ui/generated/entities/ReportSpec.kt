/*
 * Builds one constant that describes the Report record as an EntitySpec value. It holds the form
 * fields and their controls, four table columns, a nullable foreign key to Tenant with its picker,
 * and two one-to-many child lists of ReportParam and ReportSection rows that point back through a
 * report field. The same value names the GraphQL operations and carries their query text. Each
 * name in fields is also selected inside the get, upsert and search documents.
 */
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
 * The fields pid, code, label, rootEntity, overlayRef, lck and tenant appear in that order in the
 * search rows, the get result and the upsert result. Tenant is expanded to its pid and code, which
 * matches the listOf("code") given on that relationship. No document selects the child lists
 * reportParams and reportSections. Inside the raw strings, ${'$'} yields a literal dollar sign, so
 * GraphQL variables such as $request and $pid are not read as Kotlin templates. trimMargin removes
 * each line's indentation up to the bar. list is null, search returns totalRows beside rows, and
 * delete returns a bare scalar with no selection set.
 */
val reportSpec: EntitySpec = EntitySpec(
    name = "Report",
    label = "Report",
    checkpoint = "SCREEN_CRUD_REPORT",
    writeCode = "REPORT_WRITE",
    linkTable = false,
    displayFields = listOf("code"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT, required = true),
        FieldSpec("code", "Code", Control.TEXT, required = true, editable = true),
        FieldSpec("label", "Label", Control.TEXT, required = true, editable = true),
        FieldSpec("rootEntity", "Root Entity", Control.TEXT, required = true, editable = true),
        FieldSpec("overlayRef", "Overlay Ref", Control.TEXT, editable = true),
        FieldSpec("lck", "Lck", Control.INTEGER),
        FieldSpec("tenant", "Tenant", Control.REFERENCE, sentAsReference = true, sessionTenant = true),
    ),
    columns = listOf(
        ColumnSpec("code", "Code", "CODE", "CODE"),
        ColumnSpec("label", "Label", "LABEL", "LABEL"),
        ColumnSpec("rootEntity", "Root Entity", "ROOT_ENTITY", "ROOT_ENTITY"),
        ColumnSpec("overlayRef", "Overlay Ref", "OVERLAY_REF", "OVERLAY_REF"),
    ),
    relationships = listOf(
        RelationshipSpec("tenant", "Tenant", RelationKind.FOREIGN_KEY, "Tenant", "Tenant", listOf("code"), nullable = true, picker = tenantPicker),
        RelationshipSpec("reportParams", "Report Params", RelationKind.ONE_TO_MANY, "ReportParam", "Report Param", listOf("name"), nullable = false, creatable = true, linkMember = "REPORT", inverseField = "report"),
        RelationshipSpec("reportSections", "Report Sections", RelationKind.ONE_TO_MANY, "ReportSection", "Report Section", listOf("label"), nullable = false, creatable = true, linkMember = "REPORT", inverseField = "report"),
    ),
    emptyList(),
    emptyList(),
    false,
    singleField = "report",
    listField = "reports",
    searchField = "searchReports",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertReport",
    deleteField = "deleteReport",
    documents =
        Documents(
            search = """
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
            list = null,
            get = """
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
            upsert = """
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
            delete = """
            |mutation DeleteReport(${'$'}pid: ID!) {
            |  deleteReport(pid: ${'$'}pid)
            |}
            """.trimMargin(),
        ),
)
