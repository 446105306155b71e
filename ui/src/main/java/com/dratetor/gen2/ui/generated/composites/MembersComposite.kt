/*
 * Describes the Member composite screen as a lazily built CompositeSpec. It holds a five-column
 * list with its GraphQL search query, documents that load one member by pid and upsert one, and a
 * root node from node0 that carries a child node for loans. The lazy delegate builds the spec,
 * node0 and node1 on the first read of membersComposite and then reuses that instance. node0 and
 * node1 are private to this file, so the node0 in the loans file does not clash.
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

// Generated composite screen spec; the node specs are built by the private functions below.
val membersComposite: CompositeSpec by lazy {
    // Unlike the other columns, createdBy is given only a key and a label, while the search query
    // selects createdBy as an object with pid and username. Get and upsert select the same fields,
    // and member and upsertMember equal the root field names of those documents.
    CompositeSpec(
        "Members",
        "Member",
        "Members",
        "SCREEN_COMPOSITE_MEMBERS",
        "Member",
        "Member",
        "tenant",
        "code",
        false,
        true,
        false,
        CompositeListSpec(
            listOf(
                ColumnSpec("name", "Name", "NAME", "NAME"),
                ColumnSpec("email", "Email", "EMAIL", "EMAIL"),
                ColumnSpec("phone", "Phone", "PHONE", "PHONE"),
                ColumnSpec("joined", "Joined", "JOINED", "JOINED"),
                ColumnSpec("createdBy", "Created By"),
            ),
            "query MemberSearch(\$request: MemberSearchRequestInput!) {\n  searchMembers(request: \$request) {\n    rows {\n      pid\n      name\n      email\n      phone\n      joined\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        ),
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        null,
        CompositeDocuments(
            "query MemberGet(\$pid: ID!) {\n  member(pid: \$pid) {\n    pid\n    name\n    email\n    phone\n    joined\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
            "member",
            "mutation UpsertMember(\$input: MemberInput!) {\n  upsertMember(input: \$input) {\n    pid\n    name\n    email\n    phone\n    joined\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
            "upsertMember",
        ),
        node0(),
    )
}

/**
 * The root node shows members by name. It holds four plain inputs and the read-only, derived
 * createdBy reference that defaults to the user. Its children list contains node1, a nullable
 * TABLE node over Loan that is reached through the loans relationship and is also tenant-owned.
 */
private fun node0(): NodeSpec = NodeSpec(
    "",
    "Member",
    "Member",
    true,
    "Member",
    "Member",
    listOf("name"),
    Presentation.INLINE,
    tenantOwned = true,
    fields = listOf(
        CompositeFieldSpec("name", "name", "Name", Control.TEXT, true, 6),
        CompositeFieldSpec("email", "email", "Email", Control.TEXT, true, 6),
        CompositeFieldSpec("phone", "phone", "Phone", Control.TEXT, span = 4),
        CompositeFieldSpec("joined", "joined", "Joined", Control.DATE, span = 3),
        CompositeFieldSpec("createdBy", "createdBy", "Created By", Control.REFERENCE, span = 4, readOnly = true, derived = true, defaultsToUser = true, relationship = RelationshipSpec("createdBy", "Created By", RelationKind.FOREIGN_KEY, "AppUser", "App User", listOf("username"), true, picker = appUserPicker)),
    ),
    children = listOf(node1()),
)

// Child table of the member's loans.
private fun node1(): NodeSpec = NodeSpec(
    "loans",
    "Loans",
    entity = "Loan",
    entityLabel = "Loan",
    displayFields = listOf("pid"),
    presentation = Presentation.TABLE,
    nullable = true,
    relationship = "loans",
    tenantOwned = true,
)
