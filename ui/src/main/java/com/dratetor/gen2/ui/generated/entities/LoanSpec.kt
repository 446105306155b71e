/*
 * Describes the Loan entity for the CRUD screens as a single EntitySpec value, joining one Book
 * and one Member within a tenant, with due and returned dates. Fields, columns, relationships and
 * the GraphQL documents repeat the same names. The search, get and upsert documents select pid,
 * dateCreated, dueOn, returnedOn and lck. They also select book with title, member with name and
 * tenant with code, each alongside pid, which are the display fields of the matching
 * relationships. Unlike the other entities, a loan is shown by its pid, which is also what the
 * loans relationships in bookSpec and memberSpec display.
 */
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
 * DateCreated is labelled Loaned and is the only field using the DATETIME control. Its column
 * sorts and filters by DATE_CREATED, the field name split into upper-case words. The Book Title
 * and Member Name columns use dotted keys that follow the nested book { title } and member { name
 * } selections, with sort keys BOOK__TITLE and MEMBER__NAME. Book, member and tenant are required
 * references sent as references, each chosen through its own picker. There is no ONE_TO_MANY
 * relationship here. The ${'$'} sequences produce the literal $ that GraphQL variables need inside
 * a raw string.
 */
val loanSpec = EntitySpec(
    name = "Loan",
    label = "Loan",
    checkpoint = "SCREEN_CRUD_LOAN",
    writeCode = "LOAN_WRITE",
    linkTable = false,
    displayFields = listOf("pid"),
    fields = listOf(
        FieldSpec(name = "pid", label = "Pid", control = Control.TEXT, required = true),
        FieldSpec(name = "dateCreated", label = "Loaned", control = Control.DATETIME, editable = true),
        FieldSpec(name = "dueOn", label = "Due", control = Control.DATE, editable = true, required = true),
        FieldSpec(name = "returnedOn", label = "Returned", control = Control.DATE, editable = true),
        FieldSpec(name = "lck", label = "Lck", control = Control.INTEGER),
        FieldSpec(name = "createdBy", label = "Created By", control = Control.REFERENCE),
        FieldSpec(name = "book", label = "Book", control = Control.REFERENCE, required = true, sentAsReference = true),
        FieldSpec(name = "member", label = "Member", control = Control.REFERENCE, required = true, sentAsReference = true),
        FieldSpec(name = "tenant", label = "Tenant", control = Control.REFERENCE, required = true, sentAsReference = true, sessionTenant = true),
    ),
    columns = listOf(
        ColumnSpec(key = "book.title", label = "Book Title", sortKey = "BOOK__TITLE", filterKey = "BOOK__TITLE"),
        ColumnSpec(key = "member.name", label = "Member Name", sortKey = "MEMBER__NAME", filterKey = "MEMBER__NAME"),
        ColumnSpec(key = "dateCreated", label = "Loaned", sortKey = "DATE_CREATED", filterKey = "DATE_CREATED"),
        ColumnSpec(key = "dueOn", label = "Due", sortKey = "DUE_ON", filterKey = "DUE_ON"),
        ColumnSpec(key = "returnedOn", label = "Returned", sortKey = "RETURNED_ON", filterKey = "RETURNED_ON"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "createdBy", label = "Created By", kind = RelationKind.FOREIGN_KEY, target = "AppUser", targetLabel = "App User", displayFields = listOf("username"), nullable = true, owned = true),
        RelationshipSpec(name = "book", label = "Book", kind = RelationKind.FOREIGN_KEY, target = "Book", targetLabel = "Book", displayFields = listOf("title"), nullable = false, picker = bookPicker),
        RelationshipSpec(name = "member", label = "Member", kind = RelationKind.FOREIGN_KEY, target = "Member", targetLabel = "Member", displayFields = listOf("name"), nullable = false, picker = memberPicker),
        RelationshipSpec(name = "tenant", label = "Tenant", kind = RelationKind.FOREIGN_KEY, target = "Tenant", targetLabel = "Tenant", displayFields = listOf("code"), nullable = false, picker = tenantPicker),
    ),
    childCollections = emptyList(),
    owned = emptyList(),
    readOnly = false,
    singleField = "loan",
    listField = "loans",
    searchField = "searchLoans",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertLoan",
    deleteField = "deleteLoan",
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
        list = null,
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
