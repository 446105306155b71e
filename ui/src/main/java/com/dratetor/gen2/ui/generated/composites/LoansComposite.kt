/*
 * Describes the Loan composite screen as a lazily built CompositeSpec. It bundles a five-column
 * list with its GraphQL search query, GraphQL documents that load one loan by pid and upsert one,
 * and a root node from node0. Because of the lazy delegate, the spec and node0's NodeSpec are
 * built on the first read of loansComposite, and the same instance is returned after that. List
 * column keys use dotted paths such as book.title and member.name, which match the nested book and
 * member selections in the search query. node0 is private to this file, so a function of the same
 * name elsewhere in the package does not clash.
 */
package com.dratetor.gen2.ui.generated.composites

import com.dratetor.gen2.ui.composite.CompositeDocuments
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeListSpec
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.bookPicker
import com.dratetor.gen2.ui.generated.memberPicker

// Generated composite screen spec; the node specs are built by the private functions below.
val loansComposite: CompositeSpec by lazy {
    // The get and upsert documents select the same fields, including lck and the nested createdBy,
    // book, member and tenant objects, so a saved loan comes back in the same shape as one loaded
    // by pid. The strings loan and upsertLoan equal the root field names of those two documents.
    CompositeSpec(
        "Loans",
        "Loan",
        "Loans",
        "SCREEN_COMPOSITE_LOANS",
        "Loan",
        "Loan",
        "tenant",
        "code",
        false,
        true,
        false,
        CompositeListSpec(
            listOf(
                ColumnSpec("book.title", "Book Title", "BOOK__TITLE", "BOOK__TITLE"),
                ColumnSpec("member.name", "Member Name", "MEMBER__NAME", "MEMBER__NAME"),
                ColumnSpec("dateCreated", "Loaned", "DATE_CREATED", "DATE_CREATED"),
                ColumnSpec("dueOn", "Due", "DUE_ON", "DUE_ON"),
                ColumnSpec("returnedOn", "Returned", "RETURNED_ON", "RETURNED_ON"),
            ),
            "query LoanSearch(\$request: LoanSearchRequestInput!) {\n  searchLoans(request: \$request) {\n    rows {\n      pid\n      dateCreated\n      dueOn\n      returnedOn\n      lck\n      createdBy {\n        pid\n        username\n      }\n      book {\n        pid\n        title\n      }\n      member {\n        pid\n        name\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        ),
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        null,
        CompositeDocuments(
            "query LoanGet(\$pid: ID!) {\n  loan(pid: \$pid) {\n    pid\n    dateCreated\n    dueOn\n    returnedOn\n    lck\n    createdBy {\n      pid\n      username\n    }\n    book {\n      pid\n      title\n    }\n    member {\n      pid\n      name\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
            "loan",
            "mutation UpsertLoan(\$input: LoanInput!) {\n  upsertLoan(input: \$input) {\n    pid\n    dateCreated\n    dueOn\n    returnedOn\n    lck\n    createdBy {\n      pid\n      username\n    }\n    book {\n      pid\n      title\n    }\n    member {\n      pid\n      name\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
            "upsertLoan",
        ),
        node0(),
    )
}

/**
 * The root form holds three groups of fields. Book and member are references with their own
 * pickers, shown by title and by name. There are three date fields. createdBy is flagged read-only
 * and derived, is set to default to the user, and uses appUserPicker with username. dueOn passes
 * true and 3 positionally, where returnedOn names only span = 3.
 */
private fun node0(): NodeSpec = NodeSpec(
    "",
    "Loan",
    "Loan",
    true,
    "Loan",
    "Loan",
    listOf("pid"),
    Presentation.INLINE,
    tenantOwned = true,
    fields = listOf(
        CompositeFieldSpec("book", "book", "Book", Control.REFERENCE, true, 6, relationship = RelationshipSpec("book", "Book", RelationKind.FOREIGN_KEY, "Book", "Book", listOf("title"), false, picker = bookPicker)),
        CompositeFieldSpec("member", "member", "Member", Control.REFERENCE, true, 6, relationship = RelationshipSpec("member", "Member", RelationKind.FOREIGN_KEY, "Member", "Member", listOf("name"), false, picker = memberPicker)),
        CompositeFieldSpec("dateCreated", "dateCreated", "Loaned", Control.DATETIME, span = 3),
        CompositeFieldSpec("dueOn", "dueOn", "Due", Control.DATE, true, 3),
        CompositeFieldSpec("returnedOn", "returnedOn", "Returned", Control.DATE, span = 3),
        CompositeFieldSpec("createdBy", "createdBy", "Created By", Control.REFERENCE, span = 4, readOnly = true, derived = true, defaultsToUser = true, relationship = RelationshipSpec("createdBy", "Created By", RelationKind.FOREIGN_KEY, "AppUser", "App User", listOf("username"), true, picker = appUserPicker)),
    ),
)
