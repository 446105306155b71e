/*
 * Defines the user groups screen as a lazily built CompositeSpec. Its list shows code, name,
 * twoFactorRequired and createdBy, and its root node edits a group with two child nodes, members
 * first and then permissions. Members is a LINKS node on the appusers relationship: members are
 * chosen from app users through appUserPicker and a search dialog capped at 50 rows, and a
 * link-set document aliases searchAppUsers as c0. Permissions is a LINES node on
 * screenUserGroupLinks. Its own rowsDocument fetches the group by pid with each link's level, fcp
 * and usrGrp, and orphanRemoval is set on those lines.
 */
package com.dratetor.gen2.ui.generated.composites

import com.dratetor.gen2.ui.composite.CompositeDocuments
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeListSpec
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.LinksSpec
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.composite.lines.LinesSpec
import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.crud.SearchDialogSpec
import com.dratetor.gen2.ui.generated.appUserPicker

// Composite screen for user groups with their members and screen permissions, built on first use.
val groupsComposite: CompositeSpec by lazy {
    // The positional pair "tenant" and "code" again matches the tenant { pid code } selection in
    // each document. twoFactorRequired is selected, listed and sortable, but it is not among the
    // root form's fields, which are code, name and createdBy. This list queries the same root
    // field, searchUserGroups, as userGroupPicker, but with the full row shape that the grid and
    // form use.
    CompositeSpec(
        "Groups",
        "Groups",
        "User Groups",
        "SCREEN_COMPOSITE_GROUPS",
        "UserGroup",
        "User Group",
        "tenant",
        "code",
        false,
        true,
        false,
        CompositeListSpec(
            columns = listOf(
                ColumnSpec(key = "code", label = "Code", sortKey = "CODE", filterKey = "CODE"),
                ColumnSpec(key = "name", label = "Name", sortKey = "NAME", filterKey = "NAME"),
                ColumnSpec(key = "twoFactorRequired", label = "Two-Factor Required", sortKey = "TWO_FACTOR_REQUIRED", filterKey = "TWO_FACTOR_REQUIRED"),
                ColumnSpec(key = "createdBy", label = "Created By"),
            ),
            document = """
        query UserGroupSearch(${'$'}request: UserGroupSearchRequestInput!) {
          searchUserGroups(request: ${'$'}request) {
            rows {
              pid
              code
              name
              twoFactorRequired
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
        }
            """.trimIndent(),
        ),
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        null,
        CompositeDocuments(
            get = """
        query UserGroupGet(${'$'}pid: ID!) {
          userGroup(pid: ${'$'}pid) {
            pid
            code
            name
            twoFactorRequired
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
        }
            """.trimIndent(),
            getField = "userGroup",
            upsert = """
        mutation UpsertUserGroup(${'$'}input: UserGroupInput!) {
          upsertUserGroup(input: ${'$'}input) {
            pid
            code
            name
            twoFactorRequired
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
        }
            """.trimIndent(),
            upsertField = "upsertUserGroup",
        ),
        node0(),
    )
}

/**
 * This is the root node for one group, rendered inline with the GroupSecurity component and
 * labelled by code. code is required, and name leaves out that flag through the named span.
 * createdBy is readOnly, derived, defaultsToUser and points at AppUser through appUserPicker.
 * node1 and node2 build the children each time node0 runs, which in this file happens only inside
 * the lazy initializer. The members dialog document selects email, status, config and soho beyond
 * what the picker selects, so its username, email and status columns all have data.
 */
private fun node0(): NodeSpec =
    NodeSpec(
        "",
        "Groups",
        "Group",
        true,
        "UserGroup",
        "User Group",
        listOf("code"),
        Presentation.INLINE,
        component = "GroupSecurity",
        tenantOwned = true,
        fields = listOf(
            CompositeFieldSpec("code", "code", "Code", Control.TEXT, true, 4),
            CompositeFieldSpec("name", "name", "Name", Control.TEXT, span = 4),
            CompositeFieldSpec(
                "createdBy",
                "createdBy",
                "Created By",
                Control.REFERENCE,
                span = 4,
                readOnly = true,
                derived = true,
                defaultsToUser = true,
                relationship = RelationshipSpec(
                    name = "createdBy", label = "Created By",
                    kind = RelationKind.FOREIGN_KEY,
                    target = "AppUser", targetLabel = "App User",
                    displayFields = listOf("username"),
                    nullable = true, picker = appUserPicker,
                ),
            ),
        ),
        children = listOf(node1(), node2()),
    )

// Group members, linked to app users through a search dialog.
private fun node1(): NodeSpec =
    NodeSpec(
        "appusers",
        "Members",
        entity = "AppUser",
        entityLabel = "App User",
        displayFields = listOf("username"),
        presentation = Presentation.LINKS,
        nullable = true,
        relationship = "appusers",
        links = LinksSpec(
            appUserPicker,
            """
        query UserGroupLinkSet(${'$'}c0: AppUserSearchRequestInput!) {
          c0: searchAppUsers(request: ${'$'}c0) {
            totalRows
            rows {
              pid
              username
            }
          }
        }
            """.trimIndent(),
            "searchAppUsers",
            "USERGROUPS",
            false,
            search = SearchDialogSpec(
                columns = listOf(
                    ColumnSpec(key = "username", label = "Username", sortKey = "USERNAME", filterKey = "USERNAME"),
                    ColumnSpec(key = "email", label = "Email (sign-in)", sortKey = "EMAIL", filterKey = "EMAIL"),
                    ColumnSpec(key = "status", label = "Status", sortKey = "STATUS", filterKey = "STATUS"),
                ),
                limit = 50,
                document = """
        query AppUserSearch(${'$'}request: AppUserSearchRequestInput!) {
          searchAppUsers(request: ${'$'}request) {
            rows {
              pid
              username
              email
              status
              twoFactorRequired
              lck
              createdBy {
                pid
                username
              }
              config {
                pid
              }
              soho {
                pid
                fname
                sname
                busName
              }
            }
            totalRows
          }
        }
            """.trimIndent(),
            ),
        ),
    )

// Screen permissions of the group, shown as line rows.
private fun node2(): NodeSpec =
    NodeSpec(
        "screenUserGroupLinks",
        "Permissions",
        entity = "ScreenUserGroupLink",
        entityLabel = "Screen User Group Link",
        displayFields = listOf("level"),
        presentation = Presentation.LINES,
        nullable = true,
        component = "ScreenPermissionMatrix",
        relationship = "screenUserGroupLinks",
        fields = listOf(
            CompositeFieldSpec("screenUserGroupLinks.fcp", "fcp", "Fcp", Control.REFERENCE, true, 6),
            CompositeFieldSpec("screenUserGroupLinks.level", "level", "Level", Control.TEXT, true, 6),
        ),
        lines = LinesSpec(
            rowsDocument = "query UserGroupScreenUserGroupLinksRelated(${'$'}pid: ID!) {\n  userGroup(pid: ${'$'}pid) {\n    pid\n    screenUserGroupLinks {\n      pid\n      level\n      lck\n      fcp {\n        pid\n        code\n      }\n      usrGrp {\n        pid\n        code\n      }\n    }\n  }\n}",
            rowsField = "userGroup",
            orphanRemoval = true,
        ),
    )
