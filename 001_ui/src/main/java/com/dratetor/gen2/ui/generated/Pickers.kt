package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.crud.PickerSpec

// Pickers used by reference fields: a search document for the picker grid and
// a lookup document that resolves a single pid to its label fields.

val AppUserPicker = PickerSpec(
    fieldName = "AppUser",
    label = "App User",
    labelCandidates = listOf("username"),
    searchDocument = """
        query AppUserSearch(${'$'}request: AppUserSearchRequestInput!) {
          searchAppUsers(request: ${'$'}request) {
            rows {
            pid
            username
            }
            totalRows
          }
        }
    """.trimIndent(),
    searchProcName = "searchAppUsers",
    requestParamName = "request",
    wireSameName = false,
    lookupDocument = """
        query AppUserLookup(${'$'}pid: ID!) {
          appUser(pid: ${'$'}pid) {
            pid
            username
          }
        }
    """.trimIndent(),
    lookupProcName = "appUser",
)

/**
 * The search rows and the lookup both select tstamp and entity, the two labelCandidates, so a
 * label can be built from either result. A new candidate has to be added to both documents.
 */
val AuditHeaderPicker = PickerSpec(
    fieldName = "AuditHeader",
    label = "Audit Header",
    labelCandidates = listOf("tstamp", "entity"),
    searchDocument = """
        query AuditHeaderSearch(${'$'}request: AuditHeaderSearchRequestInput!) {
          searchAuditHeaders(request: ${'$'}request) {
            rows {
            pid
            tstamp
            entity
            }
            totalRows
          }
        }
    """.trimIndent(),
    searchProcName = "searchAuditHeaders",
    requestParamName = "request",
    wireSameName = false,
    lookupDocument = """
        query AuditHeaderLookup(${'$'}pid: ID!) {
          auditHeader(pid: ${'$'}pid) {
            pid
            tstamp
            entity
          }
        }
    """.trimIndent(),
    lookupProcName = "auditHeader",
)

/**
 * searchProcName and lookupProcName repeat the root fields of the two documents
 * (searchCalendarEvents, calendarEvent). Renaming a field in one place without the other puts them
 * out of step.
 */
val CalendarEventPicker = PickerSpec(
    fieldName = "CalendarEvent",
    label = "Calendar Event",
    labelCandidates = listOf("title"),
    searchDocument = """
        query CalendarEventSearch(${'$'}request: CalendarEventSearchRequestInput!) {
          searchCalendarEvents(request: ${'$'}request) {
            rows {
            pid
            title
            }
            totalRows
          }
        }
    """.trimIndent(),
    searchProcName = "searchCalendarEvents",
    requestParamName = "request",
    wireSameName = false,
    lookupDocument = """
        query CalendarEventLookup(${'$'}pid: ID!) {
          calendarEvent(pid: ${'$'}pid) {
            pid
            title
          }
        }
    """.trimIndent(),
    lookupProcName = "calendarEvent",
)

/**
 * requestParamName must equal the variable declared in the search document, here $request, which
 * is typed FunctionCheckpointSearchRequestInput!.
 */
val FunctionCheckpointPicker = PickerSpec(
    fieldName = "FunctionCheckpoint",
    label = "Function Checkpoint",
    labelCandidates = listOf("code"),
    searchDocument = """
        query FunctionCheckpointSearch(${'$'}request: FunctionCheckpointSearchRequestInput!) {
          searchFunctionCheckpoints(request: ${'$'}request) {
            rows {
            pid
            code
            }
            totalRows
          }
        }
    """.trimIndent(),
    searchProcName = "searchFunctionCheckpoints",
    requestParamName = "request",
    wireSameName = false,
    lookupDocument = """
        query FunctionCheckpointLookup(${'$'}pid: ID!) {
          functionCheckpoint(pid: ${'$'}pid) {
            pid
            code
          }
        }
    """.trimIndent(),
    lookupProcName = "functionCheckpoint",
)

/**
 * The lookup declares $pid as ID!, so it can only be run with a non-null pid. pid is the one field
 * both documents share with every other picker.
 */
val ReportPicker = PickerSpec(
    fieldName = "Report",
    label = "Report",
    labelCandidates = listOf("code"),
    searchDocument = """
        query ReportSearch(${'$'}request: ReportSearchRequestInput!) {
          searchReports(request: ${'$'}request) {
            rows {
            pid
            code
            }
            totalRows
          }
        }
    """.trimIndent(),
    searchProcName = "searchReports",
    requestParamName = "request",
    wireSameName = false,
    lookupDocument = """
        query ReportLookup(${'$'}pid: ID!) {
          report(pid: ${'$'}pid) {
            pid
            code
          }
        }
    """.trimIndent(),
    lookupProcName = "report",
)

/**
 * Here "label" is a field of ReportSection that both documents select. It is not the picker's own
 * label, "Report Section".
 */
val ReportSectionPicker = PickerSpec(
    fieldName = "ReportSection",
    label = "Report Section",
    labelCandidates = listOf("label"),
    searchDocument = """
        query ReportSectionSearch(${'$'}request: ReportSectionSearchRequestInput!) {
          searchReportSections(request: ${'$'}request) {
            rows {
            pid
            label
            }
            totalRows
          }
        }
    """.trimIndent(),
    searchProcName = "searchReportSections",
    requestParamName = "request",
    wireSameName = false,
    lookupDocument = """
        query ReportSectionLookup(${'$'}pid: ID!) {
          reportSection(pid: ${'$'}pid) {
            pid
            label
          }
        }
    """.trimIndent(),
    lookupProcName = "reportSection",
)

/**
 * The composites pass "tenant" and "code" and select tenant { pid code }. That matches this
 * picker's single label candidate.
 */
val TenantPicker = PickerSpec(
    fieldName = "Tenant",
    label = "Tenant",
    labelCandidates = listOf("code"),
    searchDocument = """
        query TenantSearch(${'$'}request: TenantSearchRequestInput!) {
          searchTenants(request: ${'$'}request) {
            rows {
            pid
            code
            }
            totalRows
          }
        }
    """.trimIndent(),
    searchProcName = "searchTenants",
    requestParamName = "request",
    wireSameName = false,
    lookupDocument = """
        query TenantLookup(${'$'}pid: ID!) {
          tenant(pid: ${'$'}pid) {
            pid
            code
          }
        }
    """.trimIndent(),
    lookupProcName = "tenant",
)

/**
 * This search document has the same operation name, UserGroupSearch, as the Groups grid document.
 * This one selects only pid and code for picking.
 */
val UserGroupPicker = PickerSpec(
    fieldName = "UserGroup",
    label = "User Group",
    labelCandidates = listOf("code"),
    searchDocument = """
        query UserGroupSearch(${'$'}request: UserGroupSearchRequestInput!) {
          searchUserGroups(request: ${'$'}request) {
            rows {
            pid
            code
            }
            totalRows
          }
        }
    """.trimIndent(),
    searchProcName = "searchUserGroups",
    requestParamName = "request",
    wireSameName = false,
    lookupDocument = """
        query UserGroupLookup(${'$'}pid: ID!) {
          userGroup(pid: ${'$'}pid) {
            pid
            code
          }
        }
    """.trimIndent(),
    lookupProcName = "userGroup",
)
