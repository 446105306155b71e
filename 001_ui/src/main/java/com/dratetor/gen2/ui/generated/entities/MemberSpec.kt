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
 * Member screen definition. LoanSpec's member relationship uses keyFields "name", so it depends on
 * key = name, and every Loan document selects member { pid name }. The loans relationship has
 * mappedBy "member", which must equal LoanSpec's member field name. Its keyFields "pid" equals
 * LoanSpec.key. As in AuthorSpec, the createdBy column carries no keyTitle or keyHint, while every
 * other column's keys are its name in UPPER_SNAKE. A new column should follow the same pattern.
 * createdBy is read-only and parentOnly. The documents still select it with pid and username,
 * matching its keyFields. Search rows, get and upsert select identical fields and must be edited
 * together.
 */
val MemberSpec = EntitySpec(
    typeName = "Member",
    title = "Member",
    screenTitleKey = "SCREEN_CRUD_MEMBER",
    permission = "MEMBER_WRITE",
    singleton = false,
    key = listOf("name"),
    fields = listOf(
        FieldSpec(name = "pid", title = "Pid", control = Control.TEXT, nullable = true),
        FieldSpec(name = "name", title = "Name", control = Control.TEXT, editable = true, nullable = true),
        FieldSpec(name = "email", title = "Email", control = Control.TEXT, editable = true, nullable = true),
        FieldSpec(name = "phone", title = "Phone", control = Control.TEXT, editable = true),
        FieldSpec(name = "joined", title = "Joined", control = Control.DATE, editable = true),
        FieldSpec(name = "lck", title = "Lck", control = Control.INTEGER),
        FieldSpec(name = "createdBy", title = "Created By", control = Control.REFERENCE),
        FieldSpec(name = "tenant", title = "Tenant", control = Control.REFERENCE, nullable = true, defaultFromArgs = true, tenant = true),
    ),
    columns = listOf(
        ColumnSpec(name = "name", title = "Name", keyTitle = "NAME", keyHint = "NAME"),
        ColumnSpec(name = "email", title = "Email", keyTitle = "EMAIL", keyHint = "EMAIL"),
        ColumnSpec(name = "phone", title = "Phone", keyTitle = "PHONE", keyHint = "PHONE"),
        ColumnSpec(name = "joined", title = "Joined", keyTitle = "JOINED", keyHint = "JOINED"),
        ColumnSpec(name = "createdBy", title = "Created By"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "createdBy", title = "Created By", kind = RelationKind.FOREIGN_KEY, targetType = "AppUser", targetTitle = "App User", keyFields = listOf("username"), parentOnly = true, readOnly = true),
        RelationshipSpec(name = "tenant", title = "Tenant", kind = RelationKind.FOREIGN_KEY, targetType = "Tenant", targetTitle = "Tenant", keyFields = listOf("code"), parentOnly = false, picker = tenantPicker),
        RelationshipSpec(name = "loans", title = "Loans", kind = RelationKind.ONE_TO_MANY, targetType = "Loan", targetTitle = "Loan", keyFields = listOf("pid"), parentOnly = false, mappedByKey = "MEMBER", mappedBy = "member", cascade = true),
    ),
    defaultSort = emptyList(),
    defaultFormData = emptyList(),
    readOnly = false,
    entityName = "member",
    listName = "members",
    searchQuery = "searchMembers",
    searchInputKind = "request",
    probeSearch = false,
    upsertMutation = "upsertMember",
    deleteMutation = "deleteMember",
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
        count = null,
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
