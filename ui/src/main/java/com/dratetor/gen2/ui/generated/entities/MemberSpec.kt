/*
 * Describes the Member entity for the CRUD screens as a single EntitySpec value: its contact
 * fields, its list columns, its links to AppUser, Tenant and Loan, and the GraphQL text for
 * search, fetch by pid, upsert and delete. The search, get and upsert documents select pid, name,
 * email, phone, joined and lck, plus createdBy with pid and username and tenant with pid and code.
 * These match the relationship display fields, so a field missing from a selection set stays empty
 * on screen. Name and email are the only required editable fields.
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
 * The loans relationship names member as its inverse field and MEMBER as its linkMember, which
 * match the member reference in loanSpec. Member, in turn, is chosen there through memberPicker
 * and shown by name, the display field set here. Tenant is required, sent as a reference and
 * marked sessionTenant, as in the other entities. Only the createdBy column has no sortKey or
 * filterKey. The names member, searchMembers, upsertMember and deleteMember, and the request
 * argument, must stay equal to the root fields written in the documents.
 */
val memberSpec = EntitySpec(
    name = "Member",
    label = "Member",
    checkpoint = "SCREEN_CRUD_MEMBER",
    writeCode = "MEMBER_WRITE",
    linkTable = false,
    displayFields = listOf("name"),
    fields = listOf(
        FieldSpec(name = "pid", label = "Pid", control = Control.TEXT, required = true),
        FieldSpec(name = "name", label = "Name", control = Control.TEXT, editable = true, required = true),
        FieldSpec(name = "email", label = "Email", control = Control.TEXT, editable = true, required = true),
        FieldSpec(name = "phone", label = "Phone", control = Control.TEXT, editable = true),
        FieldSpec(name = "joined", label = "Joined", control = Control.DATE, editable = true),
        FieldSpec(name = "lck", label = "Lck", control = Control.INTEGER),
        FieldSpec(name = "createdBy", label = "Created By", control = Control.REFERENCE),
        FieldSpec(name = "tenant", label = "Tenant", control = Control.REFERENCE, required = true, sentAsReference = true, sessionTenant = true),
    ),
    columns = listOf(
        ColumnSpec(key = "name", label = "Name", sortKey = "NAME", filterKey = "NAME"),
        ColumnSpec(key = "email", label = "Email", sortKey = "EMAIL", filterKey = "EMAIL"),
        ColumnSpec(key = "phone", label = "Phone", sortKey = "PHONE", filterKey = "PHONE"),
        ColumnSpec(key = "joined", label = "Joined", sortKey = "JOINED", filterKey = "JOINED"),
        ColumnSpec(key = "createdBy", label = "Created By"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "createdBy", label = "Created By", kind = RelationKind.FOREIGN_KEY, target = "AppUser", targetLabel = "App User", displayFields = listOf("username"), nullable = true, owned = true),
        RelationshipSpec(name = "tenant", label = "Tenant", kind = RelationKind.FOREIGN_KEY, target = "Tenant", targetLabel = "Tenant", displayFields = listOf("code"), nullable = false, picker = tenantPicker),
        RelationshipSpec(name = "loans", label = "Loans", kind = RelationKind.ONE_TO_MANY, target = "Loan", targetLabel = "Loan", displayFields = listOf("pid"), nullable = false, linkMember = "MEMBER", inverseField = "member", creatable = true),
    ),
    childCollections = emptyList(),
    owned = emptyList(),
    readOnly = false,
    singleField = "member",
    listField = "members",
    searchField = "searchMembers",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertMember",
    deleteField = "deleteMember",
    documents = Documents(
        search = """
            |query MemberSearch(${'$'}request: MemberSearchRequestInput!) {
            |  searchMembers(request: ${'$'}request) {
            |    rows {
            |      pid
            |      name
            |      email
            |      phone
            |      joined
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
            |query MemberGet(${'$'}pid: ID!) {
            |  member(pid: ${'$'}pid) {
            |    pid
            |    name
            |    email
            |    phone
            |    joined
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
            |mutation UpsertMember(${'$'}input: MemberInput!) {
            |  upsertMember(input: ${'$'}input) {
            |    pid
            |    name
            |    email
            |    phone
            |    joined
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
            |mutation DeleteMember(${'$'}pid: ID!) {
            |  deleteMember(pid: ${'$'}pid)
            |}
        """.trimMargin("|"),
    ),
)
