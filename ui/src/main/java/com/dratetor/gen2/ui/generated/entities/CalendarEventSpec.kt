package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.tenantPicker

// Entity: CalendarEvent (Calendar Event) — SCREEN_CRUD_CALENDAR_EVENT
val calendarEventSpec = EntitySpec(
    name   = "CalendarEvent",
    label           = "Calendar Event",
    checkpoint      = "SCREEN_CRUD_CALENDAR_EVENT",
    writeCode = "CALENDAR_EVENT_WRITE",
    linkTable    = false,
    displayFields = listOf("title"),
    fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            required = true,
        ),
        FieldSpec(
            name = "title",
            label = "Title",
            control = Control.TEXT,
            editable = true,
            required = true,
        ),
        FieldSpec(
            name = "kind",
            label = "Kind",
            control = Control.TEXT,
            editable = true,
            required = true,
        ),
        FieldSpec(
            name = "startsAt",
            label = "Starts",
            control = Control.DATETIME,
            editable = true,
            required = true,
        ),
        FieldSpec(
            name = "endsAt",
            label = "Ends",
            control = Control.DATETIME,
            editable = true,
            required = true,
        ),
        FieldSpec(
            name = "location",
            label = "Location",
            control = Control.TEXT,
            editable = true,
        ),
        FieldSpec(
            name = "description",
            label = "Description",
            control = Control.TEXTAREA,
            editable = true,
        ),
        FieldSpec(
            name = "lck",
            label = "Lck",
            control = Control.INTEGER,
        ),
        FieldSpec(
            name = "createdBy",
            label = "Created By",
            control = Control.REFERENCE,
        ),
        FieldSpec(
            name = "tenant",
            label = "Tenant",
            control = Control.REFERENCE,
            required = true,
            sentAsReference = true,
            sessionTenant = true,
        ),
    ),
    columns = listOf(
        ColumnSpec(key = "title", label = "Title", sortKey = "TITLE", filterKey = "TITLE"),
        ColumnSpec(key = "kind", label = "Kind", sortKey = "KIND", filterKey = "KIND"),
        ColumnSpec(key = "startsAt", label = "Starts", sortKey = "STARTS_AT", filterKey = "STARTS_AT"),
        ColumnSpec(key = "endsAt", label = "Ends", sortKey = "ENDS_AT", filterKey = "ENDS_AT"),
        ColumnSpec(key = "location", label = "Location", sortKey = "LOCATION", filterKey = "LOCATION"),
        ColumnSpec(key = "description", label = "Description", sortKey = "DESCRIPTION", filterKey = "DESCRIPTION"),
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "createdBy",
            label = "Created By",
            kind = RelationKind.FOREIGN_KEY,
            target = "AppUser",
            targetLabel = "App User",
            displayFields = listOf("username"),
            nullable = true,
            owned = true,
        ),
        RelationshipSpec(
            name = "tenant",
            label = "Tenant",
            kind = RelationKind.FOREIGN_KEY,
            target = "Tenant",
            targetLabel = "Tenant",
            displayFields = listOf("code"),
            nullable = false,
            picker = tenantPicker,
        ),
        RelationshipSpec(
            name = "calendarEventAttendees",
            label = "Calendar Event Attendees",
            kind = RelationKind.ONE_TO_MANY,
            target = "CalendarEventAttendee",
            targetLabel = "Calendar Event Attendee",
            displayFields = listOf("name"),
            nullable = false,
            linkMember = "CALENDAR_EVENT",
            inverseField = "calendarEvent",
            creatable = true,
        ),
    ),
    childCollections = listOf(),
    owned = listOf(),
    readOnly = false,
    singleField = "calendarEvent",
    listField   = "calendarEvents",
    searchField   = "searchCalendarEvents",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertCalendarEvent",
    deleteField = "deleteCalendarEvent",
    documents = Documents(
        search = "query CalendarEventSearch(\$request: CalendarEventSearchRequestInput!) {\n  searchCalendarEvents(request: \$request) {\n    rows {\n      pid\n      title\n      kind\n      startsAt\n      endsAt\n      location\n      description\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        list = null,
        get = "query CalendarEventGet(\$pid: ID!) {\n  calendarEvent(pid: \$pid) {\n    pid\n    title\n    kind\n    startsAt\n    endsAt\n    location\n    description\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertCalendarEvent(\$input: CalendarEventInput!) {\n  upsertCalendarEvent(input: \$input) {\n    pid\n    title\n    kind\n    startsAt\n    endsAt\n    location\n    description\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteCalendarEvent(\$pid: ID!) {\n  deleteCalendarEvent(pid: \$pid)\n}",
    ),
)
