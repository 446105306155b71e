package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.calendarEventPicker
import com.dratetor.gen2.ui.generated.tenantPicker

// Entity: CalendarEventAttendee (Calendar Event Attendee) — SCREEN_CRUD_CALENDAR_EVENT_ATTENDEE
val CalendarEventAttendeeSpec = EntitySpec(
    qualifiedName   = "CalendarEventAttendee",
    label           = "Calendar Event Attendee",
    screenCode      = "SCREEN_CRUD_CALENDAR_EVENT_ATTENDEE",
    writePermission = "CALENDAR_EVENT_ATTENDEE_WRITE",
    drivenPicker    = false,
    representativeKey = listOf("name"),
    fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            required = true,
        ),
        FieldSpec(
            name = "name",
            label = "Name",
            control = Control.TEXT,
            filterable = true,
            required = true,
        ),
        FieldSpec(
            name = "email",
            label = "Email",
            control = Control.TEXT,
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
            name = "calendarEvent",
            label = "Calendar Event",
            control = Control.REFERENCE,
            required = true,
            pickable = true,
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
        ColumnSpec(name = "name", label = "Name", graphqlField = "NAME", sortField = "NAME"),
        ColumnSpec(name = "email", label = "Email", graphqlField = "EMAIL", sortField = "EMAIL"),
        ColumnSpec(name = "createdBy", label = "Created By"),
        ColumnSpec(name = "calendarEvent", label = "Calendar Event"),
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
            name = "calendarEvent",
            label = "Calendar Event",
            kind = RelationKind.FOREIGN_KEY,
            targetQualifiedName = "CalendarEvent",
            targetLabel = "Calendar Event",
            pickerFields = listOf("title"),
            readOnly = false,
            picker = calendarEventPicker,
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
    ),
    keyAliases = listOf(),
    defaultOrder = listOf(),
    readOnly = false,
    singularQuery = "calendarEventAttendee",
    pluralQuery   = "calendarEventAttendees",
    searchQuery   = "searchCalendarEventAttendees",
    searchInputName = "request",
    linkActor = false,
    upsertMutation = "upsertCalendarEventAttendee",
    deleteMutation = "deleteCalendarEventAttendee",
    documents = Documents(
        searchQuery = "query CalendarEventAttendeeSearch(\$request: CalendarEventAttendeeSearchRequestInput!) {\n  searchCalendarEventAttendees(request: \$request) {\n    rows {\n      pid\n      name\n      email\n      lck\n      createdBy {\n        pid\n        username\n      }\n      calendarEvent {\n        pid\n        title\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        linkPairQuery = null,
        getQuery = "query CalendarEventAttendeeGet(\$pid: ID!) {\n  calendarEventAttendee(pid: \$pid) {\n    pid\n    name\n    email\n    lck\n    createdBy {\n      pid\n      username\n    }\n    calendarEvent {\n      pid\n      title\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsertMutation = "mutation UpsertCalendarEventAttendee(\$input: CalendarEventAttendeeInput!) {\n  upsertCalendarEventAttendee(input: \$input) {\n    pid\n    name\n    email\n    lck\n    createdBy {\n      pid\n      username\n    }\n    calendarEvent {\n      pid\n      title\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        deleteMutation = "mutation DeleteCalendarEventAttendee(\$pid: ID!) {\n  deleteCalendarEventAttendee(pid: \$pid)\n}",
    ),
)
