package com.dratetor.gen2.ui.generated.composites

import com.dratetor.gen2.ui.composite.CompositeDocuments
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeListSpec
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.authorPicker

/** Composite screen for a book and its loans. */
val booksComposite: CompositeSpec by lazy { CompositeSpec(
    name = "Books",
    label = "Book",
    menuLabel = "Books",
    checkpoint = "SCREEN_COMPOSITE_BOOKS",
    root = "Book",
    rootLabel = "Book",
    tenantRelation = "tenant",
    tenantField = "code",
    singular = false,
    create = true,
    importable = false,
    list = CompositeListSpec(
        columns = listOf(
            ColumnSpec("isbn", "ISBN", "ISBN", "ISBN"),
            ColumnSpec("title", "Title", "TITLE", "TITLE"),
            ColumnSpec("author.name", "Author Name", "AUTHOR__NAME", "AUTHOR__NAME"),
            ColumnSpec("published", "Published", "PUBLISHED", "PUBLISHED"),
            ColumnSpec("available", "Available", "AVAILABLE", "AVAILABLE"),
        ),
        document = """query BookSearch(${'$'}request: BookSearchRequestInput!) {
  searchBooks(request: ${'$'}request) {
    rows {
      pid
      isbn
      title
      published
      pages
      price
      available
      lck
      createdBy {
        pid
        username
      }
      author {
        pid
        name
      }
      tenant {
        pid
        code
      }
    }
    totalRows
  }
}""",
    ),
    readOnlyWhen = emptyList(),
    actions = emptyList(),
    seeds = emptyList(),
    reports = emptyList(),
    flow = null,
    documents = CompositeDocuments(
        get = """query BookGet(${'$'}pid: ID!) {
  book(pid: ${'$'}pid) {
    pid
    isbn
    title
    published
    pages
    price
    available
    lck
    createdBy {
      pid
      username
    }
    author {
      pid
      name
    }
    tenant {
      pid
      code
    }
  }
}""",
        getField = "book",
        upsert = """mutation UpsertBook(${'$'}input: BookInput!) {
  upsertBook(input: ${'$'}input) {
    pid
    isbn
    title
    published
    pages
    price
    available
    lck
    createdBy {
      pid
      username
    }
    author {
      pid
      name
    }
    tenant {
      pid
      code
    }
  }
}""",
        upsertField = "upsertBook",
    ),
    node = NodeSpec(
        path = "",
        label = "Book",
        heading = "Book",
        expanded = true,
        entity = "Book",
        entityLabel = "Book",
        displayFields = listOf("title"),
        presentation = Presentation.INLINE,
        tenantOwned = true,
        fields = listOf(
            CompositeFieldSpec(
                path = "isbn",
                name = "isbn",
                label = "ISBN",
                control = com.dratetor.gen2.ui.crud.Control.TEXT,
                required = true,
                span = 4,
            ),
            CompositeFieldSpec(
                path = "title",
                name = "title",
                label = "Title",
                control = com.dratetor.gen2.ui.crud.Control.TEXT,
                required = true,
                span = 6,
            ),
            CompositeFieldSpec(
                path = "author",
                name = "author",
                label = "Author",
                control = com.dratetor.gen2.ui.crud.Control.REFERENCE,
                required = true,
                span = 6,
                relationship = RelationshipSpec(
                    name = "author",
                    label = "Author",
                    kind = RelationKind.FOREIGN_KEY,
                    target = "Author",
                    targetLabel = "Author",
                    displayFields = listOf("name"),
                    nullable = false,
                    picker = authorPicker,
                ),
            ),
            CompositeFieldSpec(
                path = "published",
                name = "published",
                label = "Published",
                control = com.dratetor.gen2.ui.crud.Control.DATE,
                span = 3,
            ),
            CompositeFieldSpec(
                path = "pages",
                name = "pages",
                label = "Pages",
                control = com.dratetor.gen2.ui.crud.Control.INTEGER,
                span = 3,
            ),
            CompositeFieldSpec(
                path = "price",
                name = "price",
                label = "Price",
                control = com.dratetor.gen2.ui.crud.Control.DECIMAL,
                span = 3,
            ),
            CompositeFieldSpec(
                path = "available",
                name = "available",
                label = "Available",
                control = com.dratetor.gen2.ui.crud.Control.CHECKBOX,
                required = true,
                span = 3,
            ),
            CompositeFieldSpec(
                path = "createdBy",
                name = "createdBy",
                label = "Created By",
                control = com.dratetor.gen2.ui.crud.Control.REFERENCE,
                span = 4,
                readOnly = true,
                derived = true,
                defaultsToUser = true,
                relationship = RelationshipSpec(
                    name = "createdBy",
                    label = "Created By",
                    kind = RelationKind.FOREIGN_KEY,
                    target = "AppUser",
                    targetLabel = "App User",
                    displayFields = listOf("username"),
                    nullable = true,
                    picker = appUserPicker,
                ),
            ),
        ),
        children = listOf(
                NodeSpec(
                path = "loans",
                label = "Loans",
                entity = "Loan",
                entityLabel = "Loan",
                displayFields = listOf("pid"),
                presentation = Presentation.TABLE,
                nullable = true,
                relationship = "loans",
                tenantOwned = true,
                ),
        ),
    ),
) }
