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
 * Spec for the link between an AppUser and a UserGroup. The link has no code of its own, so pid is
 * the code property, and the spec is marked versioned. Both references use pickers, and each
 * nested selection in the documents fetches pid plus the display property: username for usr and
 * code for usrGrp, which is also UserGroup's code property. Changing a relatedDisplayProperties
 * entry means editing the search, get and upsert documents to match. The columns carry no
 * stringKey or formatKey, only a header. searchArgumentName matches the \$request variable, and
 * the delete mutation selects nothing, so it returns a scalar.
 */
val UserGroupUserLinkSpec: EntitySpec = EntitySpec(
    key = "UserGroupUserLink",
    labelKey = "User Group User Link",
    screenCode = "SCREEN_LINK_USER_GROUP_USER_LINK",
    writeRole = "USER_GROUP_USER_LINK_WRITE",
    versioned = true,
    codePropertyNames = listOf("pid"),
    fields = listOf(
        FieldSpec(
            name = "pid",
            labelKey = "Pid",
            type = Control.TEXT,
            inList = true,
        ),
        FieldSpec(
            name = "usr",
            labelKey = "Usr",
            type = Control.REFERENCE,
            inList = true,
            isPassword = true,
        ),
        FieldSpec(
            name = "usrGrp",
            labelKey = "Usr Grp",
            type = Control.REFERENCE,
            inList = true,
            isPassword = true,
        ),
    ),
    columns = listOf(
        ColumnSpec(
            propertyName = "usr",
            headerKey = "Usr",
        ),
        ColumnSpec(
            propertyName = "usrGrp",
            headerKey = "Usr Grp",
        ),
    ),
    relationships = listOf(
        RelationshipSpec(
            propertyName = "usr",
            labelKey = "Usr",
            kind = RelationKind.FOREIGN_KEY,
            relatedEntityKey = "AppUser",
            relatedLabelKey = "App User",
            relatedDisplayProperties = listOf("username"),
            readOnly = false,
            pickerSpec = appUserPicker,
        ),
        RelationshipSpec(
            propertyName = "usrGrp",
            labelKey = "Usr Grp",
            kind = RelationKind.FOREIGN_KEY,
            relatedEntityKey = "UserGroup",
            relatedLabelKey = "User Group",
            relatedDisplayProperties = listOf("code"),
            readOnly = false,
            pickerSpec = userGroupPicker,
        ),
    ),
    aggregates = emptyList(),
    composition = emptyList(),
    hasClassifierBlock = false,
    queryRootName = "userGroupUserLink",
    searchQueryRootName = "userGroupUserLinks",
    searchOperation = "searchUserGroupUserLinks",
    searchArgumentName = "request",
    hasLibOverride = false,
    mutationInputTypeName = "upsertUserGroupUserLink",
    deleteMutationName = "deleteUserGroupUserLink",
    documents = Documents(
        operationSearch = "query UserGroupUserLinkSearch(\$request: UserGroupUserLinkSearchRequestInput!) {\n  searchUserGroupUserLinks(request: \$request) {\n    rows {\n      pid\n      usr {\n        pid\n        username\n      }\n      usrGrp {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        operationSearchColumns = null,
        operationGet = "query UserGroupUserLinkGet(\$pid: ID!) {\n  userGroupUserLink(pid: \$pid) {\n    pid\n    usr {\n      pid\n      username\n    }\n    usrGrp {\n      pid\n      code\n    }\n  }\n}",
        operationSave = "mutation UpsertUserGroupUserLink(\$input: UserGroupUserLinkInput!) {\n  upsertUserGroupUserLink(input: \$input) {\n    pid\n    usr {\n      pid\n      username\n    }\n    usrGrp {\n      pid\n      code\n    }\n  }\n}",
        operationDelete = "mutation DeleteUserGroupUserLink(\$pid: ID!) {\n  deleteUserGroupUserLink(pid: \$pid)\n}",
    ),
)
