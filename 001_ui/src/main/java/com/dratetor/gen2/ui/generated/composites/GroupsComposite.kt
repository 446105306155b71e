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
import com.dratetor.gen2.ui.generated.AppUserPicker

// Composite screen for user groups with their members and screen permissions, built on first use.
val GroupsComposite: CompositeSpec by lazy {
    // twoFactorRequired is a grid column and is selected by the grid, get and upsert documents. It
    // is not an editable field on the root node. All three documents select the same fields,
    // including lck and tenant { pid code }.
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
                ColumnSpec(field = "code", label = "Code", header = "CODE", title = "CODE"),
                ColumnSpec(field = "name", label = "Name", header = "NAME", title = "NAME"),
                ColumnSpec(field = "twoFactorRequired", label = "Two-Factor Required", header = "TWO_FACTOR_REQUIRED", title = "TWO_FACTOR_REQUIRED"),
                ColumnSpec(field = "createdBy", label = "Created By"),
            ),
            gridQueryDocument = """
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
            getDocument = """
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
            getProcName = "userGroup",
            upsertDocument = """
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
            upsertProcName = "upsertUserGroup",
        ),
        node0(),
    )
}

/**
 * The root uses the GroupSecurity renderer and has two children. node1's path and relation are
 * both "appusers". Its link-set query aliases searchAppUsers as c0 with variable $c0. Its search
 * dialog opens with 50 rows per page and selects more fields than its three columns. node2's path
 * and relation are both "screenUserGroupLinks". Its field keys are dotted paths, such as
 * "screenUserGroupLinks.fcp", with short names such as "fcp". documentContainer "userGroup"
 * matches the root field of documentSource, and rowsAtChildLevel points to the nested
 * screenUserGroupLinks list.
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
        renderer = "GroupSecurity",
        topLevel = true,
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
                serverManaged = true,
                hideOnCreate = true,
                reference = RelationshipSpec(
                    name = "createdBy", label = "Created By",
                    kind = RelationKind.FOREIGN_KEY,
                    target = "AppUser", entity = "App User",
                    summary = listOf("username"),
                    readOnly = true, picker = AppUserPicker,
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
        summaryFields = listOf("username"),
        embeddedPresentation = Presentation.LINKS,
        collection = true,
        relation = "appusers",
        links = LinksSpec(
            AppUserPicker,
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
            searchDialog = SearchDialogSpec(
                columns = listOf(
                    ColumnSpec(field = "username", label = "Username", header = "USERNAME", title = "USERNAME"),
                    ColumnSpec(field = "email", label = "Email (sign-in)", header = "EMAIL", title = "EMAIL"),
                    ColumnSpec(field = "status", label = "Status", header = "STATUS", title = "STATUS"),
                ),
                defaultPageSize = 50,
                gridQueryDocument = """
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
        summaryFields = listOf("level"),
        embeddedPresentation = Presentation.LINES,
        collection = true,
        renderer = "ScreenPermissionMatrix",
        relation = "screenUserGroupLinks",
        fields = listOf(
            CompositeFieldSpec("screenUserGroupLinks.fcp", "fcp", "Fcp", Control.REFERENCE, true, 6),
            CompositeFieldSpec("screenUserGroupLinks.level", "level", "Level", Control.TEXT, true, 6),
        ),
        lines = LinesSpec(
            documentSource = "query UserGroupScreenUserGroupLinksRelated(${'$'}pid: ID!) {\n  userGroup(pid: ${'$'}pid) {\n    pid\n    screenUserGroupLinks {\n      pid\n      level\n      lck\n      fcp {\n        pid\n        code\n      }\n      usrGrp {\n        pid\n        code\n      }\n    }\n  }\n}",
            documentContainer = "userGroup",
            rowsAtChildLevel = true,
        ),
    )
