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
val CalendarEventSpec = EntitySpec(
    qualifiedName   = "CalendarEvent",
    label           = "Calendar Event",
    screenCode      = "SCREEN_CRUD_CALENDAR_EVENT",
    writePermission = "CALENDAR_EVENT_WRITE",
    drivenPicker    = false,
    representativeKey = listOf("title"),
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
            filterable = true,
            required = true,
        ),
        FieldSpec(
            name = "kind",
            label = "Kind",
            control = Control.TEXT,
            filterable = true,
            required = true,
        ),
        FieldSpec(
            name = "startsAt",
            label = "Starts",
            control = Control.DATETIME,
            filterable = true,
            required = true,
        ),
        FieldSpec(
            name = "endsAt",
            label = "Ends",
            control = Control.DATETIME,
            filterable = true,
            required = true,
        ),
        FieldSpec(
            name = "location",
            label = "Location",
            control = Control.TEXT,
            filterable = true,
        ),
        FieldSpec(
            name = "description",
            label = "Description",
            control = Control.TEXTAREA,
            filterable = true,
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
            pickable = true,
            readOnly = true,
        ),
    ),
    columns = listOf(
        ColumnSpec(name = "title", label = "Title", graphqlField = "TITLE", sortField = "TITLE"),
        ColumnSpec(name = "kind", label = "Kind", graphqlField = "KIND", sortField = "KIND"),
        ColumnSpec(name = "startsAt", label = "Starts", graphqlField = "STARTS_AT", sortField = "STARTS_AT"),
        ColumnSpec(name = "endsAt", label = "Ends", graphqlField = "ENDS_AT", sortField = "ENDS_AT"),
        ColumnSpec(name = "location", label = "Location", graphqlField = "LOCATION", sortField = "LOCATION"),
        ColumnSpec(name = "description", label = "Description", graphqlField = "DESCRIPTION", sortField = "DESCRIPTION"),
    ),
    relationships = listOf(
        RelationshipSpec(
            name = "createdBy",
            label = "Created By",
            kind = RelationKind.FOREIGN_KEY,
            targetQualifiedName = "AppUser",
            targetLabel = "App User",
            pickerFields = listOf("username"),
            readOnly = true,
            pickBeforeSave = true,
        ),
        RelationshipSpec(
            name = "tenant",
            label = "Tenant",
            kind = RelationKind.FOREIGN_KEY,
            targetQualifiedName = "Tenant",
            targetLabel = "Tenant",
            pickerFields = listOf("code"),
            readOnly = false,
            picker = tenantPicker,
        ),
        RelationshipSpec(
            name = "calendarEventAttendees",
            label = "Calendar Event Attendees",
            kind = RelationKind.ONE_TO_MANY,
            targetQualifiedName = "CalendarEventAttendee",
            targetLabel = "Calendar Event Attendee",
            pickerFields = listOf("name"),
            readOnly = false,
            parentFkActorName = "CALENDAR_EVENT",
            parentGraphqlName = "calendarEvent",
            viaJoinActor = true,
        ),
    ),
    keyAliases = listOf(),
    defaultOrder = listOf(),
    readOnly = false,
    singularQuery = "calendarEvent",
    pluralQuery   = "calendarEvents",
    searchQuery   = "searchCalendarEvents",
    searchInputName = "request",
    linkActor = false,
    upsertMutation = "upsertCalendarEvent",
    deleteMutation = "deleteCalendarEvent",
    documents = Documents(
        searchQuery = "query CalendarEventSearch(\$request: CalendarEventSearchRequestInput!) {\n  searchCalendarEvents(request: \$request) {\n    rows {\n      pid\n      title\n      kind\n      startsAt\n      endsAt\n      location\n      description\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        linkPairQuery = null,
        getQuery = "query CalendarEventGet(\$pid: ID!) {\n  calendarEvent(pid: \$pid) {\n    pid\n    title\n    kind\n    startsAt\n    endsAt\n    location\n    description\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsertMutation = "mutation UpsertCalendarEvent(\$input: CalendarEventInput!) {\n  upsertCalendarEvent(input: \$input) {\n    pid\n    title\n    kind\n    startsAt\n    endsAt\n    location\n    description\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        deleteMutation = "mutation DeleteCalendarEvent(\$pid: ID!) {\n  deleteCalendarEvent(pid: \$pid)\n}",
    ),
)
