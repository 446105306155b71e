/*
 * Declares one PickerSpec value per referenceable entity, each pairing a paged GraphQL search
 * query with a single-record lookup query. Every search takes one required variable whose name
 * equals searchArg, and returns rows plus totalRows under the root field named by optionsField.
 * Every lookup takes a pid of type ID! and returns one object under lookupField. Each
 * displayFields list names exactly the fields that both documents select besides pid, so a row
 * picked from the grid and a pid resolved later carry the same label. Composite screens import
 * these values and pass them to RelationshipSpec and LinksSpec.
 */
package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.crud.PickerSpec

// Pickers used by reference fields: a search document for the picker grid and
// a lookup document that resolves a single pid to its label fields.

val appUserPicker = PickerSpec(
    target = "AppUser",
    targetLabel = "App User",
    displayFields = listOf("username"),
    options = """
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
    optionsField = "searchAppUsers",
    searchArg = "request",
    listNeedsTenantCode = false,
    lookup = """
        query AppUserLookup(${'$'}pid: ID!) {
          appUser(pid: ${'$'}pid) {
            pid
            username
          }
        }
    """.trimIndent(),
    lookupField = "appUser",
)

/**
 * Inside the raw strings, ${'$'} yields a literal dollar sign, because a bare $ would start a
 * Kotlin string template; trimIndent then strips the shared leading indentation. This is the only
 * picker in the file with two label fields, and the order tstamp then entity is the same in
 * displayFields and in both selections.
 */
val auditHeaderPicker = PickerSpec(
    target = "AuditHeader",
    targetLabel = "Audit Header",
    displayFields = listOf("tstamp", "entity"),
    options = """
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
    optionsField = "searchAuditHeaders",
    searchArg = "request",
    listNeedsTenantCode = false,
    lookup = """
        query AuditHeaderLookup(${'$'}pid: ID!) {
          auditHeader(pid: ${'$'}pid) {
            pid
            tstamp
            entity
          }
        }
    """.trimIndent(),
    lookupField = "auditHeader",
)

/**
 * The attendee composite uses this picker for its calendarEvent reference field. That field's
 * RelationshipSpec repeats displayFields listOf("title"), and its documents select calendarEvent {
 * pid title }. Renaming the label field here means changing those places as well, or the picked
 * label and the label shown after loading will differ.
 */
val calendarEventPicker = PickerSpec(
    target = "CalendarEvent",
    targetLabel = "Calendar Event",
    displayFields = listOf("title"),
    options = """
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
    optionsField = "searchCalendarEvents",
    searchArg = "request",
    listNeedsTenantCode = false,
    lookup = """
        query CalendarEventLookup(${'$'}pid: ID!) {
          calendarEvent(pid: ${'$'}pid) {
            pid
            title
          }
        }
    """.trimIndent(),
    lookupField = "calendarEvent",
)

/**
 * Function checkpoints are labelled by their code field alone. The search returns only pid and
 * code for each row, so any other column a grid wants must be added to the rows selection.
 */
val functionCheckpointPicker = PickerSpec(
    target = "FunctionCheckpoint",
    targetLabel = "Function Checkpoint",
    displayFields = listOf("code"),
    options = """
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
    optionsField = "searchFunctionCheckpoints",
    searchArg = "request",
    listNeedsTenantCode = false,
    lookup = """
        query FunctionCheckpointLookup(${'$'}pid: ID!) {
          functionCheckpoint(pid: ${'$'}pid) {
            pid
            code
          }
        }
    """.trimIndent(),
    lookupField = "functionCheckpoint",
)

/**
 * Reports are labelled by code. This spec differs from the section picker below only in its entity
 * names and its label field.
 */
val reportPicker = PickerSpec(
    target = "Report",
    targetLabel = "Report",
    displayFields = listOf("code"),
    options = """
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
    optionsField = "searchReports",
    searchArg = "request",
    listNeedsTenantCode = false,
    lookup = """
        query ReportLookup(${'$'}pid: ID!) {
          report(pid: ${'$'}pid) {
            pid
            code
          }
        }
    """.trimIndent(),
    lookupField = "report",
)

/**
 * Section rows are labelled by a data field literally named label. So displayFields
 * listOf("label") refers to that field, not to targetLabel, which holds the readable entity name
 * "Report Section".
 */
val reportSectionPicker = PickerSpec(
    target = "ReportSection",
    targetLabel = "Report Section",
    displayFields = listOf("label"),
    options = """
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
    optionsField = "searchReportSections",
    searchArg = "request",
    listNeedsTenantCode = false,
    lookup = """
        query ReportSectionLookup(${'$'}pid: ID!) {
          reportSection(pid: ${'$'}pid) {
            pid
            label
          }
        }
    """.trimIndent(),
    lookupField = "reportSection",
)

/**
 * The tenant picker labels by code, the same field the composites pair with "tenant" in their
 * CompositeSpec arguments and select as tenant { pid code }. listNeedsTenantCode is false here, as
 * it is on every picker in this file.
 */
val tenantPicker = PickerSpec(
    target = "Tenant",
    targetLabel = "Tenant",
    displayFields = listOf("code"),
    options = """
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
    optionsField = "searchTenants",
    searchArg = "request",
    listNeedsTenantCode = false,
    lookup = """
        query TenantLookup(${'$'}pid: ID!) {
          tenant(pid: ${'$'}pid) {
            pid
            code
          }
        }
    """.trimIndent(),
    lookupField = "tenant",
)

/**
 * The search reuses the operation name UserGroupSearch and the root field searchUserGroups from
 * the groups composite's list document. It selects only pid and code, though, so a picker row
 * carries the label but not name, twoFactorRequired or createdBy.
 */
val userGroupPicker = PickerSpec(
    target = "UserGroup",
    targetLabel = "User Group",
    displayFields = listOf("code"),
    options = """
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
    optionsField = "searchUserGroups",
    searchArg = "request",
    listNeedsTenantCode = false,
    lookup = """
        query UserGroupLookup(${'$'}pid: ID!) {
          userGroup(pid: ${'$'}pid) {
            pid
            code
          }
        }
    """.trimIndent(),
    lookupField = "userGroup",
)

// The Author/Book/Loan/Member sample's pickers, shaped as the ones above; each label field is the
// key that the sample specs' relationships name (Author.name, Book.title, Member.name).

val authorPicker = PickerSpec(
    target = "Author",
    targetLabel = "Author",
    displayFields = listOf("name"),
    options = """
        query AuthorSearch(${'$'}request: AuthorSearchRequestInput!) {
          searchAuthors(request: ${'$'}request) {
            rows {
            pid
            name
            }
            totalRows
          }
        }
    """.trimIndent(),
    optionsField = "searchAuthors",
    searchArg = "request",
    listNeedsTenantCode = false,
    lookup = """
        query AuthorLookup(${'$'}pid: ID!) {
          author(pid: ${'$'}pid) {
            pid
            name
          }
        }
    """.trimIndent(),
    lookupField = "author",
)

/**
 * Book rows are labelled by title. Search root fields here are the plural entity name
 * (searchBooks), while lookups use the lower-camel singular (book). A schema with other naming
 * would need optionsField and lookupField changed together with the documents.
 */
val bookPicker = PickerSpec(
    target = "Book",
    targetLabel = "Book",
    displayFields = listOf("title"),
    options = """
        query BookSearch(${'$'}request: BookSearchRequestInput!) {
          searchBooks(request: ${'$'}request) {
            rows {
            pid
            title
            }
            totalRows
          }
        }
    """.trimIndent(),
    optionsField = "searchBooks",
    searchArg = "request",
    listNeedsTenantCode = false,
    lookup = """
        query BookLookup(${'$'}pid: ID!) {
          book(pid: ${'$'}pid) {
            pid
            title
          }
        }
    """.trimIndent(),
    lookupField = "book",
)

/**
 * lookupField and optionsField repeat the root field names written inside the two documents
 * (member and searchMembers). Renaming a root field therefore means editing both the document and
 * its matching field string.
 */
val memberPicker = PickerSpec(
    target = "Member",
    targetLabel = "Member",
    displayFields = listOf("name"),
    options = """
        query MemberSearch(${'$'}request: MemberSearchRequestInput!) {
          searchMembers(request: ${'$'}request) {
            rows {
            pid
            name
            }
            totalRows
          }
        }
    """.trimIndent(),
    optionsField = "searchMembers",
    searchArg = "request",
    listNeedsTenantCode = false,
    lookup = """
        query MemberLookup(${'$'}pid: ID!) {
          member(pid: ${'$'}pid) {
            pid
            name
          }
        }
    """.trimIndent(),
    lookupField = "member",
)
