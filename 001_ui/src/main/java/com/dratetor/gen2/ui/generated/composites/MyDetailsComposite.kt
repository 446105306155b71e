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
val MyDetailsComposite: CompositeSpec by lazy {
    // Built once, on first access, by the lazy delegate. There is no owner path, so the record is
    // not scoped to a tenant, and with listRead null there are no list columns or search query to
    // page through. The save mutation selects the same fields as rootGet, so the saved response
    // can replace the loaded record without a refetch. Both select only config's pid and soho's
    // name fields. The Preferences and Personal Details values come from the panels' own queries.
    // The backslash before each dollar sign keeps it a literal GraphQL variable and not a Kotlin
    // string template.
    CompositeSpec(
        id = "MyDetails",
        title = "My Details",
        navLabel = "My Details",
        screenId = "SCREEN_COMPOSITE_MY_DETAILS",
        parentTypeName = "AppUser",
        displayName = "App User",
        ownerPathField = null,
        ownerLabelField = "code",
        listEnabled = true,
        serverPaged = false,
        recycleBinEnabled = false,
        listRead = null,
        lockedKeys = emptyList(),
        ownerLocked = emptyList(),
        hidden = emptyList(),
        actions = emptyList(),
        helpKey = null,
        root = node0(),
        documents = CompositeDocuments(
            rootGet = "query AppUserGet(\$pid: ID!) {\n  appUser(pid: \$pid) {\n    pid\n    username\n    email\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    config {\n      pid\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n  }\n}",
            rootGetField = "appUser",
            saveMutation = "mutation UpsertAppUser(\$input: AppUserInput!) {\n  upsertAppUser(input: \$input) {\n    pid\n    username\n    email\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    config {\n      pid\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n  }\n}",
            saveField = "upsertAppUser"
        )
    )
}

/**
 * The root has the empty path, and child field paths are dotted from it ("config.theme",
 * "soho.contLoc.name"). Each NodeRead is keyed by the AppUser's pid through appUser and rootKeyVar
 * "pid", not by the panel's own pid. Its view lists the steps from that appUser result down to the
 * panel's object, for example ["soho", "contLoc"] for Contact Details. Each panel query also
 * selects that object's lck, which the root document does not. Theme option values are the
 * integers "1" to "6" written as strings. Soho is keyed on fname, sname and busName, but only
 * fname and sname are editable here. busName arrives only through the queries.
 */
private fun node0(): NodeSpec =
    NodeSpec(
        path = "",
        title = "My Details",
        sectionTitle = "Account",
        isRoot = true,
        parentTypeName = "AppUser",
        displayName = "App User",
        keyFields = listOf("username"),
        presentation = Presentation.INLINE,
        fields = listOf(
            CompositeFieldSpec(path = "username", field = "username", label = "Username", control = Control.TEXT, required = true, xs = 4, editable = true),
            CompositeFieldSpec(path = "email", field = "email", label = "Email (sign-in)", control = Control.TEXT, xs = 5, editable = true),
            CompositeFieldSpec(path = "status", field = "status", label = "Status", control = Control.CHOICE, xs = 3, editable = true, options = listOf(FieldOption(value = "DRAFT", label = "DRAFT"), FieldOption(value = "ACTIVE", label = "ACTIVE"), FieldOption(value = "SUSPENDED", label = "SUSPENDED"), FieldOption(value = "ARCHIVED", label = "ARCHIVED"), FieldOption(value = "DELETED", label = "DELETED"))),
            CompositeFieldSpec(path = "createdBy", field = "createdBy", label = "Created By", control = Control.REFERENCE, xs = 4, editable = true, hidden = true, relationship = RelationshipSpec(path = "createdBy", title = "Created By", kind = RelationKind.FOREIGN_KEY, targetType = "AppUser", targetDisplay = "App User", displayFields = listOf("username"), required = true, picker = appUserPicker))
        ),
        children = listOf(
            NodeSpec(
                path = "config",
                title = "Preferences",
                parentTypeName = "AppUserConfig",
                displayName = "App User Config",
                keyFields = listOf("pid"),
                presentation = Presentation.INLINE,
                createModes = listOf(NodeMode.CREATE),
                joinChild = true,
                fields = listOf(
                    CompositeFieldSpec(path = "config.theme", field = "theme", label = "Theme", control = Control.INTEGER, xs = 4, options = listOf(FieldOption(value = "1", label = "Professional"), FieldOption(value = "2", label = "Business"), FieldOption(value = "3", label = "Expressive"), FieldOption(value = "4", label = "Northstar"), FieldOption(value = "5", label = "Blush"), FieldOption(value = "6", label = "Midnight Rose"))),
                    CompositeFieldSpec(path = "config.expertMode", field = "expertMode", label = "Expert Mode", control = Control.CHECKBOX, xs = 4)
                ),
                read = NodeRead(
                    query = "query MyDetailsConfigGet(\$pid: ID!) {\n  appUser(pid: \$pid) {\n    pid\n    config {\n      pid\n      theme\n      expertMode\n      lck\n    }\n  }\n}",
                    rootQueryField = "appUser",
                    rootKeyVar = "pid",
                    dtoField = "",
                    view = listOf("config")
                )
            ),
            NodeSpec(
                path = "soho",
                title = "Personal Details",
                parentTypeName = "Soho",
                displayName = "Soho",
                keyFields = listOf("fname", "sname", "busName"),
                presentation = Presentation.INLINE,
                createModes = listOf(NodeMode.CREATE),
                joinChild = true,
                fields = listOf(
                    CompositeFieldSpec(path = "soho.fname", field = "fname", label = "First Name", control = Control.TEXT, xs = 4),
                    CompositeFieldSpec(path = "soho.sname", field = "sname", label = "Surname", control = Control.TEXT, required = true, xs = 4)
                ),
                children = listOf(
                    NodeSpec(
                        path = "soho.contLoc",
                        title = "Contact Details",
                        parentTypeName = "ContactLocation",
                        displayName = "Contact Location",
                        keyFields = listOf("name"),
                        presentation = Presentation.INLINE,
                        createModes = listOf(NodeMode.CREATE),
                        joinChild = true,
                        fields = listOf(
                            CompositeFieldSpec(path = "soho.contLoc.name", field = "name", label = "Contact Name", control = Control.TEXT, required = true, xs = 6),
                            CompositeFieldSpec(path = "soho.contLoc.email", field = "email", label = "Email", control = Control.TEXT, xs = 6)
                        ),
                        read = NodeRead(
                            query = "query MyDetailsSohoContLocGet(\$pid: ID!) {\n  appUser(pid: \$pid) {\n    pid\n    soho {\n      pid\n      contLoc {\n        pid\n        name\n        email\n        lck\n        tenant {\n          pid\n          code\n        }\n      }\n    }\n  }\n}",
                            rootQueryField = "appUser",
                            rootKeyVar = "pid",
                            dtoField = "",
                            view = listOf("soho", "contLoc")
                        )
                    )
                ),
                read = NodeRead(
                    query = "query MyDetailsSohoGet(\$pid: ID!) {\n  appUser(pid: \$pid) {\n    pid\n    soho {\n      pid\n      fname\n      sname\n      busName\n      lck\n      contLoc {\n        pid\n        name\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n  }\n}",
                    rootQueryField = "appUser",
                    rootKeyVar = "pid",
                    dtoField = "",
                    view = listOf("soho")
                )
            )
        )
    )
