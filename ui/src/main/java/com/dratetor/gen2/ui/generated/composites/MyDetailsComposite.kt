/*
 * Declares the My Details screen for one AppUser record. A lazily built CompositeSpec holds the
 * root get and upsert documents, and a file-private node0() supplies the panel tree. Both root
 * documents select the user's scalar fields, but only the pid of config and a short soho summary.
 * The child panels therefore fetch their own detail through NodeRead queries. Each of those
 * queries goes back into appUser with the same pid and walks down its path list. Field paths are
 * dotted from the root, and each child node's path is the prefix of its fields' paths.
 */
package com.dratetor.gen2.ui.generated.composites

import com.dratetor.gen2.ui.composite.CompositeDocuments
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.FieldOption
import com.dratetor.gen2.ui.composite.NodeMode
import com.dratetor.gen2.ui.composite.NodeRead
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker

/**
 * Screen id: SCREEN_COMPOSITE_MY_DETAILS
 *
 * AppUser is the root; Preferences and Personal Details are its child panels.
 * The panels read config/soho off the appUser query.
 */
val myDetailsComposite: CompositeSpec by lazy {
    // Kotlin's lazy delegate builds this on first access of myDetailsComposite, then returns the
    // same instance, so node0() runs once. The flags set one fixed record: singular true, create
    // false, importable false, and no list spec. tenantRelation is null while tenantField is still
    // "code". The root get selects no tenant object, though the Soho and ContactLocation reads do
    // select tenant { pid code }. getField and upsertField name the response keys, appUser and
    // upsertAppUser, that wrap the returned record.
    CompositeSpec(
        name = "MyDetails",
        label = "My Details",
        menuLabel = "My Details",
        checkpoint = "SCREEN_COMPOSITE_MY_DETAILS",
        root = "AppUser",
        rootLabel = "App User",
        tenantRelation = null,
        tenantField = "code",
        singular = true,
        create = false,
        importable = false,
        list = null,
        readOnlyWhen = emptyList(),
        actions = emptyList(),
        seeds = emptyList(),
        reports = emptyList(),
        flow = null,
        node = node0(),
        documents = CompositeDocuments(
            get = "query AppUserGet(\$pid: ID!) {\n  appUser(pid: \$pid) {\n    pid\n    username\n    email\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    config {\n      pid\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n  }\n}",
            getField = "appUser",
            upsert = "mutation UpsertAppUser(\$input: AppUserInput!) {\n  upsertAppUser(input: \$input) {\n    pid\n    username\n    email\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    config {\n      pid\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n  }\n}",
            upsertField = "upsertAppUser"
        )
    )
}

/**
 * The root node sits at the empty path and holds four read-only account fields. createdBy is a
 * derived, nullable foreign-key reference back to AppUser that shows username and uses
 * appUserPicker. Theme is an INTEGER control whose options carry string values "1" to "6", so a
 * theme of 4 matches the option labelled Northstar. The config, soho and soho.contLoc children are
 * nullable inline nodes whose only mode is CREATE. Each child's read uses field appUser, arg pid,
 * an empty anchor and a path list. For example, ["soho", "contLoc"] steps appUser → soho → contLoc
 * in the result.
 */
private fun node0(): NodeSpec =
    NodeSpec(
        path = "",
        label = "My Details",
        heading = "Account",
        expanded = true,
        entity = "AppUser",
        entityLabel = "App User",
        displayFields = listOf("username"),
        presentation = Presentation.INLINE,
        fields = listOf(
            CompositeFieldSpec(path = "username", name = "username", label = "Username", control = Control.TEXT, required = true, span = 4, readOnly = true),
            CompositeFieldSpec(path = "email", name = "email", label = "Email (sign-in)", control = Control.TEXT, span = 5, readOnly = true),
            CompositeFieldSpec(path = "status", name = "status", label = "Status", control = Control.CHOICE, span = 3, readOnly = true, options = listOf(FieldOption(value = "DRAFT", label = "DRAFT"), FieldOption(value = "ACTIVE", label = "ACTIVE"), FieldOption(value = "SUSPENDED", label = "SUSPENDED"), FieldOption(value = "ARCHIVED", label = "ARCHIVED"), FieldOption(value = "DELETED", label = "DELETED"))),
            CompositeFieldSpec(path = "createdBy", name = "createdBy", label = "Created By", control = Control.REFERENCE, span = 4, readOnly = true, derived = true, relationship = RelationshipSpec(name = "createdBy", label = "Created By", kind = RelationKind.FOREIGN_KEY, target = "AppUser", targetLabel = "App User", displayFields = listOf("username"), nullable = true, picker = appUserPicker))
        ),
        children = listOf(
            NodeSpec(
                path = "config",
                label = "Preferences",
                entity = "AppUserConfig",
                entityLabel = "App User Config",
                displayFields = listOf("pid"),
                presentation = Presentation.INLINE,
                modes = listOf(NodeMode.CREATE),
                nullable = true,
                fields = listOf(
                    CompositeFieldSpec(path = "config.theme", name = "theme", label = "Theme", control = Control.INTEGER, span = 4, options = listOf(FieldOption(value = "1", label = "Professional"), FieldOption(value = "2", label = "Business"), FieldOption(value = "3", label = "Expressive"), FieldOption(value = "4", label = "Northstar"), FieldOption(value = "5", label = "Blush"), FieldOption(value = "6", label = "Midnight Rose"))),
                    CompositeFieldSpec(path = "config.expertMode", name = "expertMode", label = "Expert Mode", control = Control.CHECKBOX, span = 4)
                ),
                read = NodeRead(
                    document = "query MyDetailsConfigGet(\$pid: ID!) {\n  appUser(pid: \$pid) {\n    pid\n    config {\n      pid\n      theme\n      expertMode\n      lck\n    }\n  }\n}",
                    field = "appUser",
                    arg = "pid",
                    anchor = "",
                    path = listOf("config")
                )
            ),
            NodeSpec(
                path = "soho",
                label = "Personal Details",
                entity = "Soho",
                entityLabel = "Soho",
                displayFields = listOf("fname", "sname", "busName"),
                presentation = Presentation.INLINE,
                modes = listOf(NodeMode.CREATE),
                nullable = true,
                fields = listOf(
                    CompositeFieldSpec(path = "soho.fname", name = "fname", label = "First Name", control = Control.TEXT, span = 4),
                    CompositeFieldSpec(path = "soho.sname", name = "sname", label = "Surname", control = Control.TEXT, required = true, span = 4)
                ),
                children = listOf(
                    NodeSpec(
                        path = "soho.contLoc",
                        label = "Contact Details",
                        entity = "ContactLocation",
                        entityLabel = "Contact Location",
                        displayFields = listOf("name"),
                        presentation = Presentation.INLINE,
                        modes = listOf(NodeMode.CREATE),
                        nullable = true,
                        fields = listOf(
                            CompositeFieldSpec(path = "soho.contLoc.name", name = "name", label = "Contact Name", control = Control.TEXT, required = true, span = 6),
                            CompositeFieldSpec(path = "soho.contLoc.email", name = "email", label = "Email", control = Control.TEXT, span = 6)
                        ),
                        read = NodeRead(
                            document = "query MyDetailsSohoContLocGet(\$pid: ID!) {\n  appUser(pid: \$pid) {\n    pid\n    soho {\n      pid\n      contLoc {\n        pid\n        name\n        email\n        lck\n        tenant {\n          pid\n          code\n        }\n      }\n    }\n  }\n}",
                            field = "appUser",
                            arg = "pid",
                            anchor = "",
                            path = listOf("soho", "contLoc")
                        )
                    )
                ),
                read = NodeRead(
                    document = "query MyDetailsSohoGet(\$pid: ID!) {\n  appUser(pid: \$pid) {\n    pid\n    soho {\n      pid\n      fname\n      sname\n      busName\n      lck\n      contLoc {\n        pid\n        name\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n  }\n}",
                    field = "appUser",
                    arg = "pid",
                    anchor = "",
                    path = listOf("soho")
                )
            )
        )
    )
