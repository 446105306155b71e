/*
 * Declares, as plain data, how the UserGroupUserLink record is shown and edited. It is an entity
 * flagged as a link table whose rows pair one AppUser with one UserGroup through two required
 * references. Form fields, table columns and relationships all use the names usr and usrGrp. Each
 * relationship carries a picker and the target field shown for it, username or code. GraphQL text
 * for search, get, upsert and delete travels with the spec, while the list document is left null.
 */
package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.userGroupPicker

/**
 * The query strings repeat every name used above: pid, usr and usrGrp, plus the username and code
 * chosen as display fields. Renaming a field or a display field therefore means editing the
 * matching strings too. Each dollar sign is escaped so that Kotlin keeps a literal GraphQL
 * variable such as $request instead of reading a string template. Search reads rows with totalRows
 * beside them, get and delete each take a single pid, and upsert returns the same shape that get
 * reads.
 */
val userGroupUserLinkSpec: EntitySpec = EntitySpec(
    name = "UserGroupUserLink",
    label = "User Group User Link",
    checkpoint = "SCREEN_LINK_USER_GROUP_USER_LINK",
    writeCode = "USER_GROUP_USER_LINK_WRITE",
    linkTable = true,
    displayFields = listOf("pid"),
    fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            required = true,
        ),
        FieldSpec(
            name = "usr",
            label = "Usr",
            control = Control.REFERENCE,
            required = true,
            sentAsReference = true,
        ),
        FieldSpec(
            name = "usrGrp",
            label = "Usr Grp",
            control = Control.REFERENCE,
            required = true,
            sentAsReference = true,
        ),
    ),
    columns = listOf(
        ColumnSpec(
            key = "usr",
            label = "Usr",
        ),
        ColumnSpec(
            key = "usrGrp",
            label = "Usr Grp",
        ),
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "usr",
            label = "Usr",
            kind = RelationKind.FOREIGN_KEY,
            target = "AppUser",
            targetLabel = "App User",
            displayFields = listOf("username"),
            nullable = false,
            picker = appUserPicker,
        ),
        RelationshipSpec(
            name = "usrGrp",
            label = "Usr Grp",
            kind = RelationKind.FOREIGN_KEY,
            target = "UserGroup",
            targetLabel = "User Group",
            displayFields = listOf("code"),
            nullable = false,
            picker = userGroupPicker,
        ),
    ),
    childCollections = emptyList(),
    owned = emptyList(),
    readOnly = false,
    singleField = "userGroupUserLink",
    listField = "userGroupUserLinks",
    searchField = "searchUserGroupUserLinks",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertUserGroupUserLink",
    deleteField = "deleteUserGroupUserLink",
    documents = Documents(
        search = "query UserGroupUserLinkSearch(\$request: UserGroupUserLinkSearchRequestInput!) {\n  searchUserGroupUserLinks(request: \$request) {\n    rows {\n      pid\n      usr {\n        pid\n        username\n      }\n      usrGrp {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        list = null,
        get = "query UserGroupUserLinkGet(\$pid: ID!) {\n  userGroupUserLink(pid: \$pid) {\n    pid\n    usr {\n      pid\n      username\n    }\n    usrGrp {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertUserGroupUserLink(\$input: UserGroupUserLinkInput!) {\n  upsertUserGroupUserLink(input: \$input) {\n    pid\n    usr {\n      pid\n      username\n    }\n    usrGrp {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteUserGroupUserLink(\$pid: ID!) {\n  deleteUserGroupUserLink(pid: \$pid)\n}",
    ),
)
