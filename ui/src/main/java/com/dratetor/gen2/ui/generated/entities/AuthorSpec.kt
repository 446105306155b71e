/*
 * Describes the Author entity for the CRUD screens as a single EntitySpec value: its form fields,
 * its list columns, its links to AppUser, Tenant and Book, and the GraphQL text for search, single
 * fetch, upsert and delete. The search, get and upsert documents each select pid, name, country,
 * born and lck. They also select createdBy with pid and username, and tenant with pid and code,
 * which are the display fields named in those two relationships. A GraphQL server returns only the
 * fields that are selected, so a field added to fields shows no data until it is also added to
 * those three selection sets.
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
 * Each dollar sign in the documents is written as ${'$'} because a bare $ in a Kotlin raw string
 * starts a string template. trimMargin("|") then removes everything up to and including each
 * leading pipe, so the search text begins query AuthorSearch($request: AuthorSearchRequestInput!).
 * The values of singleField, searchField, searchArg, upsertField and deleteField repeat the root
 * fields and the argument name used in those documents, so renaming one side alone puts them out
 * of step. The books relationship gives author as its inverse field, which is the author reference
 * declared in bookSpec. The createdBy column is the only column here without a sortKey or
 * filterKey.
 */
val authorSpec = EntitySpec(
    name = "Author",
    label = "Author",
    checkpoint = "SCREEN_CRUD_AUTHOR",
    writeCode = "AUTHOR_WRITE",
    linkTable = false,
    displayFields = listOf("name"),
    fields = listOf(
        FieldSpec(name = "pid", label = "Pid", control = Control.TEXT, required = true),
        FieldSpec(name = "name", label = "Name", control = Control.TEXT, editable = true, required = true),
        FieldSpec(name = "country", label = "Country", control = Control.TEXT, editable = true),
        FieldSpec(name = "born", label = "Born", control = Control.DATE, editable = true),
        FieldSpec(name = "lck", label = "Lck", control = Control.INTEGER),
        FieldSpec(name = "createdBy", label = "Created By", control = Control.REFERENCE),
        FieldSpec(name = "tenant", label = "Tenant", control = Control.REFERENCE, required = true, sentAsReference = true, sessionTenant = true),
    ),
    columns = listOf(
        ColumnSpec(key = "name", label = "Name", sortKey = "NAME", filterKey = "NAME"),
        ColumnSpec(key = "country", label = "Country", sortKey = "COUNTRY", filterKey = "COUNTRY"),
        ColumnSpec(key = "born", label = "Born", sortKey = "BORN", filterKey = "BORN"),
        ColumnSpec(key = "createdBy", label = "Created By"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "createdBy", label = "Created By", kind = RelationKind.FOREIGN_KEY, target = "AppUser", targetLabel = "App User", displayFields = listOf("username"), nullable = true, owned = true),
        RelationshipSpec(name = "tenant", label = "Tenant", kind = RelationKind.FOREIGN_KEY, target = "Tenant", targetLabel = "Tenant", displayFields = listOf("code"), nullable = false, picker = tenantPicker),
        RelationshipSpec(name = "books", label = "Books", kind = RelationKind.ONE_TO_MANY, target = "Book", targetLabel = "Book", displayFields = listOf("title"), nullable = false, linkMember = "AUTHOR", inverseField = "author", creatable = true),
    ),
    childCollections = emptyList(),
    owned = emptyList(),
    readOnly = false,
    singleField = "author",
    listField = "authors",
    searchField = "searchAuthors",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertAuthor",
    deleteField = "deleteAuthor",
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
        list = null,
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
