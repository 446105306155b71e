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
 * Book screen definition. Columns name a dotted path for fields on a related entity, and their key
 * names follow a fixed pattern: camelCase becomes UPPER_SNAKE and the dot becomes a double
 * underscore. For example, "author.name" gives AUTHOR__NAME. A new column should follow the same
 * pattern. The author relationship uses keyFields "name", which equals AuthorSpec.key, and every
 * document selects author { pid name } to match. Changing Author's key therefore touches this spec
 * in both places. The author field, like tenant, sets defaultFromArgs, and its name is the one
 * AuthorSpec's books relationship gives as mappedBy. The loans relationship uses keyFields "pid"
 * because LoanSpec.key is pid. Its mappedBy "book" must stay equal to LoanSpec's book field name.
 * count is null here, and the search document returns totalRows next to rows. Search rows, get and
 * upsert select identical fields and must be edited together.
 */
val BookSpec = EntitySpec(
    typeName = "Book",
    title = "Book",
    screenTitleKey = "SCREEN_CRUD_BOOK",
    permission = "BOOK_WRITE",
    singleton = false,
    key = listOf("title"),
    fields = listOf(
        FieldSpec(name = "pid", title = "Pid", control = Control.TEXT, nullable = true),
        FieldSpec(name = "isbn", title = "ISBN", control = Control.TEXT, editable = true, nullable = true),
        FieldSpec(name = "title", title = "Title", control = Control.TEXT, editable = true, nullable = true),
        FieldSpec(name = "published", title = "Published", control = Control.DATE, editable = true),
        FieldSpec(name = "pages", title = "Pages", control = Control.INTEGER, editable = true),
        FieldSpec(name = "price", title = "Price", control = Control.DECIMAL, editable = true),
        FieldSpec(name = "available", title = "Available", control = Control.CHECKBOX, editable = true, nullable = true),
        FieldSpec(name = "lck", title = "Lck", control = Control.INTEGER),
        FieldSpec(name = "createdBy", title = "Created By", control = Control.REFERENCE),
        FieldSpec(name = "author", title = "Author", control = Control.REFERENCE, nullable = true, defaultFromArgs = true),
        FieldSpec(name = "tenant", title = "Tenant", control = Control.REFERENCE, nullable = true, defaultFromArgs = true, tenant = true),
    ),
    columns = listOf(
        ColumnSpec(name = "isbn", title = "ISBN", keyTitle = "ISBN", keyHint = "ISBN"),
        ColumnSpec(name = "title", title = "Title", keyTitle = "TITLE", keyHint = "TITLE"),
        ColumnSpec(name = "author.name", title = "Author Name", keyTitle = "AUTHOR__NAME", keyHint = "AUTHOR__NAME"),
        ColumnSpec(name = "published", title = "Published", keyTitle = "PUBLISHED", keyHint = "PUBLISHED"),
        ColumnSpec(name = "available", title = "Available", keyTitle = "AVAILABLE", keyHint = "AVAILABLE"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "createdBy", title = "Created By", kind = RelationKind.FOREIGN_KEY, targetType = "AppUser", targetTitle = "App User", keyFields = listOf("username"), parentOnly = true, readOnly = true),
        RelationshipSpec(name = "author", title = "Author", kind = RelationKind.FOREIGN_KEY, targetType = "Author", targetTitle = "Author", keyFields = listOf("name"), parentOnly = false, picker = authorPicker),
        RelationshipSpec(name = "tenant", title = "Tenant", kind = RelationKind.FOREIGN_KEY, targetType = "Tenant", targetTitle = "Tenant", keyFields = listOf("code"), parentOnly = false, picker = tenantPicker),
        RelationshipSpec(name = "loans", title = "Loans", kind = RelationKind.ONE_TO_MANY, targetType = "Loan", targetTitle = "Loan", keyFields = listOf("pid"), parentOnly = false, mappedByKey = "BOOK", mappedBy = "book", cascade = true),
    ),
    defaultSort = emptyList(),
    defaultFormData = emptyList(),
    readOnly = false,
    entityName = "book",
    listName = "books",
    searchQuery = "searchBooks",
    searchInputKind = "request",
    probeSearch = false,
    upsertMutation = "upsertBook",
    deleteMutation = "deleteBook",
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
        count = null,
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
