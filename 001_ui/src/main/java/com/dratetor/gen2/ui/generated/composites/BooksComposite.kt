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
import com.dratetor.gen2.ui.generated.AppUserPicker
import com.dratetor.gen2.ui.generated.AuthorPicker

/** Composite screen for a book and its loans. */
val BooksComposite: CompositeSpec by lazy { CompositeSpec(
    compositeName = "Books",
    parentCode = "Book",
    parentEntityName = "Books",
    imageKey = "SCREEN_COMPOSITE_BOOKS",
    listEntityCode = "Book",
    listEntityName = "Book",
    outlineField = "tenant",
    outlineLabelField = "code",
    parentReadOnly = false,
    parentLocking = true,
    parentAuditing = false,
    listModel = CompositeListSpec(
        columns = listOf(
            ColumnSpec("isbn", "ISBN", "ISBN", "ISBN"),
            ColumnSpec("title", "Title", "TITLE", "TITLE"),
            ColumnSpec("author.name", "Author Name", "AUTHOR__NAME", "AUTHOR__NAME"),
            ColumnSpec("published", "Published", "PUBLISHED", "PUBLISHED"),
            ColumnSpec("available", "Available", "AVAILABLE", "AVAILABLE"),
        ),
        searchQuery = """query BookSearch(${'$'}request: BookSearchRequestInput!) {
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
    statuses = emptyList(),
    rowActions = emptyList(),
    parentActions = emptyList(),
    shortcutKeys = emptyList(),
    confirmDeleteMessage = null,
    documents = CompositeDocuments(
        getByIdQuery = """query BookGet(${'$'}pid: ID!) {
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
        getRootFieldName = "book",
        saveMutation = """mutation UpsertBook(${'$'}input: BookInput!) {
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
        saveRootFieldName = "upsertBook",
    ),
    tree = NodeSpec(
        key = "",
        label = "Book",
        entityName = "Book",
        root = true,
        rootField = "Book",
        entityCode = "Book",
        outlineFields = listOf("title"),
        presentation = Presentation.INLINE,
        editable = true,
        fields = listOf(
            CompositeFieldSpec(
                key = "isbn",
                field = "isbn",
                label = "ISBN",
                control = com.dratetor.gen2.ui.crud.Control.TEXT,
                required = true,
                colSpan = 4,
            ),
            CompositeFieldSpec(
                key = "title",
                field = "title",
                label = "Title",
                control = com.dratetor.gen2.ui.crud.Control.TEXT,
                required = true,
                colSpan = 6,
            ),
            CompositeFieldSpec(
                key = "author",
                field = "author",
                label = "Author",
                control = com.dratetor.gen2.ui.crud.Control.REFERENCE,
                required = true,
                colSpan = 6,
                referenceRelationship = RelationshipSpec(
                    name = "author",
                    label = "Author",
                    kind = RelationKind.FOREIGN_KEY,
                    targetCode = "Author",
                    targetEntityName = "Author",
                    displayFields = listOf("name"),
                    required = false,
                    picker = AuthorPicker,
                ),
            ),
            CompositeFieldSpec(
                key = "published",
                field = "published",
                label = "Published",
                control = com.dratetor.gen2.ui.crud.Control.DATE,
                colSpan = 3,
            ),
            CompositeFieldSpec(
                key = "pages",
                field = "pages",
                label = "Pages",
                control = com.dratetor.gen2.ui.crud.Control.INTEGER,
                colSpan = 3,
            ),
            CompositeFieldSpec(
                key = "price",
                field = "price",
                label = "Price",
                control = com.dratetor.gen2.ui.crud.Control.DECIMAL,
                colSpan = 3,
            ),
            CompositeFieldSpec(
                key = "available",
                field = "available",
                label = "Available",
                control = com.dratetor.gen2.ui.crud.Control.CHECKBOX,
                required = true,
                colSpan = 3,
            ),
            CompositeFieldSpec(
                key = "createdBy",
                field = "createdBy",
                label = "Created By",
                control = com.dratetor.gen2.ui.crud.Control.REFERENCE,
                colSpan = 4,
                isReference = true,
                isAudit = true,
                isServerMaintained = true,
                referenceRelationship = RelationshipSpec(
                    name = "createdBy",
                    label = "Created By",
                    kind = RelationKind.FOREIGN_KEY,
                    targetCode = "AppUser",
                    targetEntityName = "App User",
                    displayFields = listOf("username"),
                    required = true,
                    picker = AppUserPicker,
                ),
            ),
        ),
        children = listOf(
                NodeSpec(
                key = "loans",
                label = "Loans",
                rootField = "Loan",
                entityCode = "Loan",
                outlineFields = listOf("pid"),
                presentation = Presentation.TABLE,
                isCollection = true,
                pathSegment = "loans",
                editable = true,
                ),
        ),
    ),
) }
