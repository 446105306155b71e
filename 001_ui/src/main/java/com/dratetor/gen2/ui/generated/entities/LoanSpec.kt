package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.bookPicker
import com.dratetor.gen2.ui.generated.memberPicker
import com.dratetor.gen2.ui.generated.tenantPicker

/**
 * Loan screen definition. Its key is pid, so BookSpec's and MemberSpec's loans relationships both
 * use keyFields "pid". Loan has two parent references, book and member, and both set
 * defaultFromArgs. Their field names are the values of mappedBy in BookSpec ("book") and
 * MemberSpec ("member"), so renaming either field breaks that link. The book relationship uses
 * keyFields "title" and the member relationship uses "name", matching BookSpec.key and
 * MemberSpec.key. Every document selects book { pid title } and member { pid name } to agree with
 * them. Column key names turn camelCase into UPPER_SNAKE and a path dot into a double underscore.
 * For example, dateCreated gives DATE_CREATED and book.title gives BOOK__TITLE. dateCreated uses a
 * DATETIME control while dueOn and returnedOn use DATE. Search rows, get and upsert select the
 * same fields, so they must change together.
 */
val LoanSpec = EntitySpec(
    typeName = "Loan",
    title = "Loan",
    screenTitleKey = "SCREEN_CRUD_LOAN",
    permission = "LOAN_WRITE",
    singleton = false,
    key = listOf("pid"),
    fields = listOf(
        FieldSpec(name = "pid", title = "Pid", control = Control.TEXT, nullable = true),
        FieldSpec(name = "dateCreated", title = "Loaned", control = Control.DATETIME, editable = true),
        FieldSpec(name = "dueOn", title = "Due", control = Control.DATE, editable = true, nullable = true),
        FieldSpec(name = "returnedOn", title = "Returned", control = Control.DATE, editable = true),
        FieldSpec(name = "lck", title = "Lck", control = Control.INTEGER),
        FieldSpec(name = "createdBy", title = "Created By", control = Control.REFERENCE),
        FieldSpec(name = "book", title = "Book", control = Control.REFERENCE, nullable = true, defaultFromArgs = true),
        FieldSpec(name = "member", title = "Member", control = Control.REFERENCE, nullable = true, defaultFromArgs = true),
        FieldSpec(name = "tenant", title = "Tenant", control = Control.REFERENCE, nullable = true, defaultFromArgs = true, tenant = true),
    ),
    columns = listOf(
        ColumnSpec(name = "book.title", title = "Book Title", keyTitle = "BOOK__TITLE", keyHint = "BOOK__TITLE"),
        ColumnSpec(name = "member.name", title = "Member Name", keyTitle = "MEMBER__NAME", keyHint = "MEMBER__NAME"),
        ColumnSpec(name = "dateCreated", title = "Loaned", keyTitle = "DATE_CREATED", keyHint = "DATE_CREATED"),
        ColumnSpec(name = "dueOn", title = "Due", keyTitle = "DUE_ON", keyHint = "DUE_ON"),
        ColumnSpec(name = "returnedOn", title = "Returned", keyTitle = "RETURNED_ON", keyHint = "RETURNED_ON"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "createdBy", title = "Created By", kind = RelationKind.FOREIGN_KEY, targetType = "AppUser", targetTitle = "App User", keyFields = listOf("username"), parentOnly = true, readOnly = true),
        RelationshipSpec(name = "book", title = "Book", kind = RelationKind.FOREIGN_KEY, targetType = "Book", targetTitle = "Book", keyFields = listOf("title"), parentOnly = false, picker = bookPicker),
        RelationshipSpec(name = "member", title = "Member", kind = RelationKind.FOREIGN_KEY, targetType = "Member", targetTitle = "Member", keyFields = listOf("name"), parentOnly = false, picker = memberPicker),
        RelationshipSpec(name = "tenant", title = "Tenant", kind = RelationKind.FOREIGN_KEY, targetType = "Tenant", targetTitle = "Tenant", keyFields = listOf("code"), parentOnly = false, picker = tenantPicker),
    ),
    defaultSort = emptyList(),
    defaultFormData = emptyList(),
    readOnly = false,
    entityName = "loan",
    listName = "loans",
    searchQuery = "searchLoans",
    searchInputKind = "request",
    probeSearch = false,
    upsertMutation = "upsertLoan",
    deleteMutation = "deleteLoan",
    documents = Documents(
        search = """
            |query LoanSearch(${'$'}request: LoanSearchRequestInput!) {
            |  searchLoans(request: ${'$'}request) {
            |    rows {
            |      pid
            |      dateCreated
            |      dueOn
            |      returnedOn
            |      lck
            |      createdBy {
            |        pid
            |        username
            |      }
            |      book {
            |        pid
            |        title
            |      }
            |      member {
            |        pid
            |        name
            |      }
            |      tenant {
            |        pid
            |        code
            |      }
            |    }
            |    totalRows
            |  }
            |}
        """.trimMargin("|"),
        count = null,
        get = """
            |query LoanGet(${'$'}pid: ID!) {
            |  loan(pid: ${'$'}pid) {
            |    pid
            |    dateCreated
            |    dueOn
            |    returnedOn
            |    lck
            |    createdBy {
            |      pid
            |      username
            |    }
            |    book {
            |      pid
            |      title
            |    }
            |    member {
            |      pid
            |      name
            |    }
            |    tenant {
            |      pid
            |      code
            |    }
            |  }
            |}
        """.trimMargin("|"),
        upsert = """
            |mutation UpsertLoan(${'$'}input: LoanInput!) {
            |  upsertLoan(input: ${'$'}input) {
            |    pid
            |    dateCreated
            |    dueOn
            |    returnedOn
            |    lck
            |    createdBy {
            |      pid
            |      username
            |    }
            |    book {
            |      pid
            |      title
            |    }
            |    member {
            |      pid
            |      name
            |    }
            |    tenant {
            |      pid
            |      code
            |    }
            |  }
            |}
        """.trimMargin("|"),
        delete = """
            |mutation DeleteLoan(${'$'}pid: ID!) {
            |  deleteLoan(pid: ${'$'}pid)
            |}
        """.trimMargin("|"),
    ),
)
