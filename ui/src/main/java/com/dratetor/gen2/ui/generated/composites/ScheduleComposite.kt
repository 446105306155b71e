/*
 * Declares the Schedule screen for CalendarEvent records. A lazily built CompositeSpec holds a
 * searchable list, the get and upsert documents, and a file-private node0() form tree with one
 * tabular child for attendees. The get and upsert documents select the same event fields,
 * including lck, createdBy and tenant, so an upsert response has the same shape as a fetched
 * record.
 */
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
val scheduleComposite: CompositeSpec by lazy {
    // Unlike My Details, this spec names tenant as the tenant relation, sets singular false and
    // create true, and supplies a list spec. Each list column pairs a row key with an upper-case
    // sort and filter key. The createdBy.username column has neither key, and its dotted key reads
    // into each row's nested createdBy object. The search document takes one request variable and
    // returns rows plus totalRows. Its rows carry description, which no column shows.
    CompositeSpec(
        name = "Schedule",
        label = "Meeting or event",
        menuLabel = "Schedule",
        checkpoint = "SCREEN_COMPOSITE_SCHEDULE",
        root = "CalendarEvent",
        rootLabel = "Calendar Event",
        tenantRelation = "tenant",
        tenantField = "code",
        singular = false,
        create = true,
        importable = false,
        list = CompositeListSpec(
            columns = listOf(
                ColumnSpec(key = "startsAt", label = "Starts", sortKey = "STARTS_AT", filterKey = "STARTS_AT"),
                ColumnSpec(key = "endsAt", label = "Ends", sortKey = "ENDS_AT", filterKey = "ENDS_AT"),
                ColumnSpec(key = "title", label = "Title", sortKey = "TITLE", filterKey = "TITLE"),
                ColumnSpec(key = "kind", label = "Kind", sortKey = "KIND", filterKey = "KIND"),
                ColumnSpec(key = "location", label = "Location", sortKey = "LOCATION", filterKey = "LOCATION"),
                ColumnSpec(key = "createdBy.username", label = "Created By Username")
            ),
            document = "query CalendarEventSearch(\$request: CalendarEventSearchRequestInput!) {\n  searchCalendarEvents(request: \$request) {\n    rows {\n      pid\n      title\n      kind\n      startsAt\n      endsAt\n      location\n      description\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n      createdBy {\n        pid\n        username\n      }\n    }\n    totalRows\n  }\n}"
        ),
        readOnlyWhen = emptyList(),
        actions = emptyList(),
        seeds = emptyList(),
        reports = emptyList(),
        flow = null,
        node = node0(),
        documents = CompositeDocuments(
            get = "query CalendarEventGet(\$pid: ID!) {\n  calendarEvent(pid: \$pid) {\n    pid\n    title\n    kind\n    startsAt\n    endsAt\n    location\n    description\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
            getField = "calendarEvent",
            upsert = "mutation UpsertCalendarEvent(\$input: CalendarEventInput!) {\n  upsertCalendarEvent(input: \$input) {\n    pid\n    title\n    kind\n    startsAt\n    endsAt\n    location\n    description\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
            upsertField = "upsertCalendarEvent"
        )
    )
}

/**
 * The root node is tenant-owned, and its six field spans group as 6+3+3, 3+9 and 12, each summing
 * to 12. Kind is a TEXT control that lists MEETING and EVENT as options. The attendee child uses
 * TABLE presentation and names calendarEventAttendees as its relationship. It sets no fields and
 * no NodeRead here, so those come from the NodeSpec defaults. Its path has no dot because
 * attendees hang directly off the event.
 */
private fun node0(): NodeSpec =
    NodeSpec(
        path = "",
        label = "Meeting or event",
        heading = "Details",
        expanded = true,
        entity = "CalendarEvent",
        entityLabel = "Calendar Event",
        displayFields = listOf("title"),
        presentation = Presentation.INLINE,
        tenantOwned = true,
        fields = listOf(
            CompositeFieldSpec(path = "title", name = "title", label = "Title", control = Control.TEXT, required = true, span = 6),
            CompositeFieldSpec(path = "kind", name = "kind", label = "Kind", control = Control.TEXT, required = true, span = 3, options = listOf(FieldOption(value = "MEETING", label = "MEETING"), FieldOption(value = "EVENT", label = "EVENT"))),
            CompositeFieldSpec(path = "startsAt", name = "startsAt", label = "Starts", control = Control.DATETIME, required = true, span = 3),
            CompositeFieldSpec(path = "endsAt", name = "endsAt", label = "Ends", control = Control.DATETIME, required = true, span = 3),
            CompositeFieldSpec(path = "location", name = "location", label = "Location", control = Control.TEXT, span = 9),
            CompositeFieldSpec(path = "description", name = "description", label = "Description", control = Control.TEXTAREA, span = 12)
        ),
        children = listOf(
            NodeSpec(
                path = "calendarEventAttendees",
                label = "Invited",
                expanded = true,
                entity = "CalendarEventAttendee",
                entityLabel = "Calendar Event Attendee",
                displayFields = listOf("name"),
                presentation = Presentation.TABLE,
                nullable = true,
                relationship = "calendarEventAttendees",
                tenantOwned = true
            )
        )
    )
