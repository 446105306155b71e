/*
 * Describes the Book entity for the CRUD screens as a single EntitySpec value: its editable
 * fields, its list columns, its links to AppUser, Author, Tenant and Loan, and the GraphQL text
 * for search, fetch by pid, upsert and delete. Each of the three selecting documents returns the
 * scalar fields in the same order as fields. It also returns createdBy, author and tenant as
 * nested objects carrying pid plus the display field of the matching relationship: username, name
 * and code. The Author Name column reads author.name, and its sort and filter keys write the same
 * path with a double underscore, AUTHOR__NAME.
 */
package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.authorPicker
import com.dratetor.gen2.ui.generated.tenantPicker

/**
 * Author and tenant are both required and sentAsReference, but only tenant is marked
 * sessionTenant. Author is chosen through authorPicker, and its relationship shows the name field,
 * the same field that authorSpec lists as its display field. The loans relationship gives book as
 * its inverse field and BOOK as its linkMember, matching the book reference declared in loanSpec.
 * Available is a required checkbox, and price uses the decimal control. Pid, lck and createdBy
 * have no editable flag. The root field names set here (book, searchBooks, upsertBook, deleteBook)
 * and the request argument must stay equal to those written in the documents.
 */
val bookSpec = EntitySpec(
    name = "Book",
    label = "Book",
    checkpoint = "SCREEN_CRUD_BOOK",
    writeCode = "BOOK_WRITE",
    linkTable = false,
    displayFields = listOf("title"),
    fields = listOf(
        FieldSpec(name = "pid", label = "Pid", control = Control.TEXT, required = true),
        FieldSpec(name = "isbn", label = "ISBN", control = Control.TEXT, editable = true, required = true),
        FieldSpec(name = "title", label = "Title", control = Control.TEXT, editable = true, required = true),
        FieldSpec(name = "published", label = "Published", control = Control.DATE, editable = true),
        FieldSpec(name = "pages", label = "Pages", control = Control.INTEGER, editable = true),
        FieldSpec(name = "price", label = "Price", control = Control.DECIMAL, editable = true),
        FieldSpec(name = "available", label = "Available", control = Control.CHECKBOX, editable = true, required = true),
        FieldSpec(name = "lck", label = "Lck", control = Control.INTEGER),
        FieldSpec(name = "createdBy", label = "Created By", control = Control.REFERENCE),
        FieldSpec(name = "author", label = "Author", control = Control.REFERENCE, required = true, sentAsReference = true),
        FieldSpec(name = "tenant", label = "Tenant", control = Control.REFERENCE, required = true, sentAsReference = true, sessionTenant = true),
    ),
    columns = listOf(
        ColumnSpec(key = "isbn", label = "ISBN", sortKey = "ISBN", filterKey = "ISBN"),
        ColumnSpec(key = "title", label = "Title", sortKey = "TITLE", filterKey = "TITLE"),
        ColumnSpec(key = "author.name", label = "Author Name", sortKey = "AUTHOR__NAME", filterKey = "AUTHOR__NAME"),
        ColumnSpec(key = "published", label = "Published", sortKey = "PUBLISHED", filterKey = "PUBLISHED"),
        ColumnSpec(key = "available", label = "Available", sortKey = "AVAILABLE", filterKey = "AVAILABLE"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "createdBy", label = "Created By", kind = RelationKind.FOREIGN_KEY, target = "AppUser", targetLabel = "App User", displayFields = listOf("username"), nullable = true, owned = true),
        RelationshipSpec(name = "author", label = "Author", kind = RelationKind.FOREIGN_KEY, target = "Author", targetLabel = "Author", displayFields = listOf("name"), nullable = false, picker = authorPicker),
        RelationshipSpec(name = "tenant", label = "Tenant", kind = RelationKind.FOREIGN_KEY, target = "Tenant", targetLabel = "Tenant", displayFields = listOf("code"), nullable = false, picker = tenantPicker),
        RelationshipSpec(name = "loans", label = "Loans", kind = RelationKind.ONE_TO_MANY, target = "Loan", targetLabel = "Loan", displayFields = listOf("pid"), nullable = false, linkMember = "BOOK", inverseField = "book", creatable = true),
    ),
    childCollections = emptyList(),
    owned = emptyList(),
    readOnly = false,
    singleField = "book",
    listField = "books",
    searchField = "searchBooks",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertBook",
    deleteField = "deleteBook",
    documents = Documents(
        search = """
            |query BookSearch(${'$'}request: BookSearchRequestInput!) {
            |  searchBooks(request: ${'$'}request) {
            |    rows {
            |      pid
            |      isbn
            |      title
            |      published
            |      pages
            |      price
            |      available
            |      lck
            |      createdBy {
            |        pid
            |        username
            |      }
            |      author {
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
            |query BookGet(${'$'}pid: ID!) {
            |  book(pid: ${'$'}pid) {
            |    pid
            |    isbn
            |    title
            |    published
            |    pages
            |    price
            |    available
            |    lck
            |    createdBy {
            |      pid
            |      username
            |    }
            |    author {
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
            |mutation UpsertBook(${'$'}input: BookInput!) {
            |  upsertBook(input: ${'$'}input) {
            |    pid
            |    isbn
            |    title
            |    published
            |    pages
            |    price
            |    available
            |    lck
            |    createdBy {
            |      pid
            |      username
            |    }
            |    author {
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
            |mutation DeleteBook(${'$'}pid: ID!) {
            |  deleteBook(pid: ${'$'}pid)
            |}
        """.trimMargin("|"),
    ),
)
