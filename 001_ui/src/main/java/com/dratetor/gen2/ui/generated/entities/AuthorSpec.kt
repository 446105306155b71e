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
 * Author screen definition. The search rows, get and upsert documents all select the same fields,
 * so a field added to fields must be added to all three or they will disagree. Under createdBy and
 * tenant each document selects pid plus that relationship's keyFields (username, code), so
 * changing a keyFields entry means changing those selections too. The books relationship has to
 * agree with BookSpec. mappedBy "author" names BookSpec's author field, and keyFields "title"
 * equals BookSpec.key. BookSpec's author relationship uses "name" as its keyFields, so it depends
 * on key = name here. In the raw strings, ${'$'} produces a literal dollar for the GraphQL
 * variables, because raw strings have no escape sequences. trimMargin("|") then strips each line's
 * indentation up to and including the bar.
 */
val AuthorSpec = EntitySpec(
    typeName = "Author",
    title = "Author",
    screenTitleKey = "SCREEN_CRUD_AUTHOR",
    permission = "AUTHOR_WRITE",
    singleton = false,
    key = listOf("name"),
    fields = listOf(
        FieldSpec(name = "pid", title = "Pid", control = Control.TEXT, nullable = true),
        FieldSpec(name = "name", title = "Name", control = Control.TEXT, editable = true, nullable = true),
        FieldSpec(name = "country", title = "Country", control = Control.TEXT, editable = true),
        FieldSpec(name = "born", title = "Born", control = Control.DATE, editable = true),
        FieldSpec(name = "lck", title = "Lck", control = Control.INTEGER),
        FieldSpec(name = "createdBy", title = "Created By", control = Control.REFERENCE),
        FieldSpec(name = "tenant", title = "Tenant", control = Control.REFERENCE, nullable = true, defaultFromArgs = true, tenant = true),
    ),
    columns = listOf(
        ColumnSpec(name = "name", title = "Name", keyTitle = "NAME", keyHint = "NAME"),
        ColumnSpec(name = "country", title = "Country", keyTitle = "COUNTRY", keyHint = "COUNTRY"),
        ColumnSpec(name = "born", title = "Born", keyTitle = "BORN", keyHint = "BORN"),
        ColumnSpec(name = "createdBy", title = "Created By"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "createdBy", title = "Created By", kind = RelationKind.FOREIGN_KEY, targetType = "AppUser", targetTitle = "App User", keyFields = listOf("username"), parentOnly = true, readOnly = true),
        RelationshipSpec(name = "tenant", title = "Tenant", kind = RelationKind.FOREIGN_KEY, targetType = "Tenant", targetTitle = "Tenant", keyFields = listOf("code"), parentOnly = false, picker = tenantPicker),
        RelationshipSpec(name = "books", title = "Books", kind = RelationKind.ONE_TO_MANY, targetType = "Book", targetTitle = "Book", keyFields = listOf("title"), parentOnly = false, mappedByKey = "AUTHOR", mappedBy = "author", cascade = true),
    ),
    defaultSort = emptyList(),
    defaultFormData = emptyList(),
    readOnly = false,
    entityName = "author",
    listName = "authors",
    searchQuery = "searchAuthors",
    searchInputKind = "request",
    probeSearch = false,
    upsertMutation = "upsertAuthor",
    deleteMutation = "deleteAuthor",
    documents = Documents(
        search = """
            |query AuthorSearch(${'$'}request: AuthorSearchRequestInput!) {
            |  searchAuthors(request: ${'$'}request) {
            |    rows {
            |      pid
            |      name
            |      country
            |      born
            |      lck
            |      createdBy {
            |        pid
            |        username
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
            |query AuthorGet(${'$'}pid: ID!) {
            |  author(pid: ${'$'}pid) {
            |    pid
            |    name
            |    country
            |    born
            |    lck
            |    createdBy {
            |      pid
            |      username
            |    }
            |    tenant {
            |      pid
            |      code
            |    }
            |  }
            |}
        """.trimMargin("|"),
        upsert = """
            |mutation UpsertAuthor(${'$'}input: AuthorInput!) {
            |  upsertAuthor(input: ${'$'}input) {
            |    pid
            |    name
            |    country
            |    born
            |    lck
            |    createdBy {
            |      pid
            |      username
            |    }
            |    tenant {
            |      pid
            |      code
            |    }
            |  }
            |}
        """.trimMargin("|"),
        delete = """
            |mutation DeleteAuthor(${'$'}pid: ID!) {
            |  deleteAuthor(pid: ${'$'}pid)
            |}
        """.trimMargin("|"),
    ),
)
