package com.dratetor.gen2.ui.generated.composites

import com.dratetor.gen2.ui.composite.CompositeDocuments
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeListSpec
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.FieldOption
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control

/**
 * Screen id: SCREEN_COMPOSITE_SCHEDULE
 *
 * Event aggregate owned through the tenant field; invitees are the
 * CalendarEventAttendee child.
 */
val ScheduleComposite: CompositeSpec by lazy {
    // The owner is reached through the "tenant" field and labelled by its code, and both documents
    // select tenant { pid code } to match. The list spec pages on the server using rows and
    // totalRows, and its column getters and sort fields are upper-case field names. The
    // createdBy.username column has no valueGetter or sortField, unlike the others. The save
    // mutation selects exactly what rootGet selects, so a saved response has the loaded shape.
    CompositeSpec(
        id = "Schedule",
        title = "Meeting or event",
        navLabel = "Schedule",
        screenId = "SCREEN_COMPOSITE_SCHEDULE",
        parentTypeName = "CalendarEvent",
        displayName = "Calendar Event",
        ownerPathField = "tenant",
        ownerLabelField = "code",
        listEnabled = false,
        serverPaged = true,
        recycleBinEnabled = false,
        listRead = CompositeListSpec(
            columns = listOf(
                ColumnSpec(key = "startsAt", header = "Starts", valueGetter = "STARTS_AT", sortField = "STARTS_AT"),
                ColumnSpec(key = "endsAt", header = "Ends", valueGetter = "ENDS_AT", sortField = "ENDS_AT"),
                ColumnSpec(key = "title", header = "Title", valueGetter = "TITLE", sortField = "TITLE"),
                ColumnSpec(key = "kind", header = "Kind", valueGetter = "KIND", sortField = "KIND"),
                ColumnSpec(key = "location", header = "Location", valueGetter = "LOCATION", sortField = "LOCATION"),
                ColumnSpec(key = "createdBy.username", header = "Created By Username")
            ),
            searchQuery = "query CalendarEventSearch(\$request: CalendarEventSearchRequestInput!) {\n  searchCalendarEvents(request: \$request) {\n    rows {\n      pid\n      title\n      kind\n      startsAt\n      endsAt\n      location\n      description\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n      createdBy {\n        pid\n        username\n      }\n    }\n    totalRows\n  }\n}"
        ),
        lockedKeys = emptyList(),
        ownerLocked = emptyList(),
        hidden = emptyList(),
        actions = emptyList(),
        helpKey = null,
        root = node0(),
        documents = CompositeDocuments(
            rootGet = "query CalendarEventGet(\$pid: ID!) {\n  calendarEvent(pid: \$pid) {\n    pid\n    title\n    kind\n    startsAt\n    endsAt\n    location\n    description\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
            rootGetField = "calendarEvent",
            saveMutation = "mutation UpsertCalendarEvent(\$input: CalendarEventInput!) {\n  upsertCalendarEvent(input: \$input) {\n    pid\n    title\n    kind\n    startsAt\n    endsAt\n    location\n    description\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
            saveField = "upsertCalendarEvent"
        )
    )
}

/**
 * The root and the attendee table are both marked ownerScoped. The attendee node is also flagged
 * isRoot, with collectionName equal to its path. It declares no fields and no NodeRead of its own.
 * Kind uses a TEXT control even though it carries MEETING and EVENT options.
 */
private fun node0(): NodeSpec =
    NodeSpec(
        path = "",
        title = "Meeting or event",
        sectionTitle = "Details",
        isRoot = true,
        parentTypeName = "CalendarEvent",
        displayName = "Calendar Event",
        keyFields = listOf("title"),
        presentation = Presentation.INLINE,
        ownerScoped = true,
        fields = listOf(
            CompositeFieldSpec(path = "title", field = "title", label = "Title", control = Control.TEXT, required = true, xs = 6),
            CompositeFieldSpec(path = "kind", field = "kind", label = "Kind", control = Control.TEXT, required = true, xs = 3, options = listOf(FieldOption(value = "MEETING", label = "MEETING"), FieldOption(value = "EVENT", label = "EVENT"))),
            CompositeFieldSpec(path = "startsAt", field = "startsAt", label = "Starts", control = Control.DATETIME, required = true, xs = 3),
            CompositeFieldSpec(path = "endsAt", field = "endsAt", label = "Ends", control = Control.DATETIME, required = true, xs = 3),
            CompositeFieldSpec(path = "location", field = "location", label = "Location", control = Control.TEXT, xs = 9),
            CompositeFieldSpec(path = "description", field = "description", label = "Description", control = Control.TEXTAREA, xs = 12)
        ),
        children = listOf(
            NodeSpec(
                path = "calendarEventAttendees",
                title = "Invited",
                isRoot = true,
                parentTypeName = "CalendarEventAttendee",
                displayName = "Calendar Event Attendee",
                keyFields = listOf("name"),
                presentation = Presentation.TABLE,
                joinChild = true,
                collectionName = "calendarEventAttendees",
                ownerScoped = true
            )
        )
    )
