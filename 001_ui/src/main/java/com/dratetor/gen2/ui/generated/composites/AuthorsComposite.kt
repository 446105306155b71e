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

/** Composite screen for an author and the author's books. */
val AuthorsComposite: CompositeSpec by lazy { CompositeSpec(
    compositeName = "Authors",
    parentCode = "Author",
    parentEntityName = "Authors",
    imageKey = "SCREEN_COMPOSITE_AUTHORS",
    listEntityCode = "Author",
    listEntityName = "Author",
    outlineField = "tenant",
    outlineLabelField = "code",
    parentReadOnly = false,
    parentLocking = true,
    parentAuditing = false,
    listModel = CompositeListSpec(
        columns = listOf(
            ColumnSpec("name", "Name", "NAME", "NAME"),
            ColumnSpec("country", "Country", "COUNTRY", "COUNTRY"),
            ColumnSpec("born", "Born", "BORN", "BORN"),
            ColumnSpec("createdBy", "Created By"),
        ),
        searchQuery = """query AuthorSearch(${'$'}request: AuthorSearchRequestInput!) {
  searchAuthors(request: ${'$'}request) {
    rows {
      pid
      name
      country
      born
      lck
      createdBy {
        pid
        username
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
        getByIdQuery = """query AuthorGet(${'$'}pid: ID!) {
  author(pid: ${'$'}pid) {
    pid
    name
    country
    born
    lck
    createdBy {
      pid
      username
    }
    tenant {
      pid
      code
    }
  }
}""",
        getRootFieldName = "author",
        saveMutation = """mutation UpsertAuthor(${'$'}input: AuthorInput!) {
  upsertAuthor(input: ${'$'}input) {
    pid
    name
    country
    born
    lck
    createdBy {
      pid
      username
    }
    tenant {
      pid
      code
    }
  }
}""",
        saveRootFieldName = "upsertAuthor",
    ),
    tree = NodeSpec(
        key = "",
        label = "Author",
        entityName = "Author",
        root = true,
        rootField = "Author",
        entityCode = "Author",
        outlineFields = listOf("name"),
        presentation = Presentation.INLINE,
        editable = true,
        fields = listOf(
            CompositeFieldSpec(
                key = "name",
                field = "name",
                label = "Name",
                control = com.dratetor.gen2.ui.crud.Control.TEXT,
                required = true,
                colSpan = 6,
            ),
            CompositeFieldSpec(
                key = "country",
                field = "country",
                label = "Country",
                control = com.dratetor.gen2.ui.crud.Control.TEXT,
                colSpan = 4,
            ),
            CompositeFieldSpec(
                key = "born",
                field = "born",
                label = "Born",
                control = com.dratetor.gen2.ui.crud.Control.DATE,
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
                key = "books",
                label = "Books",
                rootField = "Book",
                entityCode = "Book",
                outlineFields = listOf("title"),
                presentation = Presentation.TABLE,
                isCollection = true,
                pathSegment = "books",
                editable = true,
            ),
        ),
    ),
) }
