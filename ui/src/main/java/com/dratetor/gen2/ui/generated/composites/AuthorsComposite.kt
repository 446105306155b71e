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

/** Composite screen for an author and the author's books. */
val authorsComposite: CompositeSpec by lazy { CompositeSpec(
    name = "Authors",
    label = "Author",
    menuLabel = "Authors",
    checkpoint = "SCREEN_COMPOSITE_AUTHORS",
    root = "Author",
    rootLabel = "Author",
    tenantRelation = "tenant",
    tenantField = "code",
    singular = false,
    create = true,
    importable = false,
    list = CompositeListSpec(
        columns = listOf(
            ColumnSpec("name", "Name", "NAME", "NAME"),
            ColumnSpec("country", "Country", "COUNTRY", "COUNTRY"),
            ColumnSpec("born", "Born", "BORN", "BORN"),
            ColumnSpec("createdBy", "Created By"),
        ),
        document = """query AuthorSearch(${'$'}request: AuthorSearchRequestInput!) {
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
    readOnlyWhen = emptyList(),
    actions = emptyList(),
    seeds = emptyList(),
    reports = emptyList(),
    flow = null,
    documents = CompositeDocuments(
        get = """query AuthorGet(${'$'}pid: ID!) {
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
        getField = "author",
        upsert = """mutation UpsertAuthor(${'$'}input: AuthorInput!) {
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
        upsertField = "upsertAuthor",
    ),
    node = NodeSpec(
        path = "",
        label = "Author",
        heading = "Author",
        expanded = true,
        entity = "Author",
        entityLabel = "Author",
        displayFields = listOf("name"),
        presentation = Presentation.INLINE,
        tenantOwned = true,
        fields = listOf(
            CompositeFieldSpec(
                path = "name",
                name = "name",
                label = "Name",
                control = com.dratetor.gen2.ui.crud.Control.TEXT,
                required = true,
                span = 6,
            ),
            CompositeFieldSpec(
                path = "country",
                name = "country",
                label = "Country",
                control = com.dratetor.gen2.ui.crud.Control.TEXT,
                span = 4,
            ),
            CompositeFieldSpec(
                path = "born",
                name = "born",
                label = "Born",
                control = com.dratetor.gen2.ui.crud.Control.DATE,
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
                path = "books",
                label = "Books",
                entity = "Book",
                entityLabel = "Book",
                displayFields = listOf("title"),
                presentation = Presentation.TABLE,
                nullable = true,
                relationship = "books",
                tenantOwned = true,
            ),
        ),
    ),
) }
