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
val calendarEventAttendeeSpec = EntitySpec(
    name   = "CalendarEventAttendee",
    label           = "Calendar Event Attendee",
    checkpoint      = "SCREEN_CRUD_CALENDAR_EVENT_ATTENDEE",
    writeCode = "CALENDAR_EVENT_ATTENDEE_WRITE",
    linkTable    = false,
    displayFields = listOf("name"),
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
            editable = true,
            required = true,
        ),
        FieldSpec(
            name = "email",
            label = "Email",
            control = Control.TEXT,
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
            name = "calendarEvent",
            label = "Calendar Event",
            control = Control.REFERENCE,
            required = true,
            sentAsReference = true,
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
        ColumnSpec(key = "name", label = "Name", sortKey = "NAME", filterKey = "NAME"),
        ColumnSpec(key = "email", label = "Email", sortKey = "EMAIL", filterKey = "EMAIL"),
        ColumnSpec(key = "createdBy", label = "Created By"),
        ColumnSpec(key = "calendarEvent", label = "Calendar Event"),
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
            name = "calendarEvent",
            label = "Calendar Event",
            kind = RelationKind.FOREIGN_KEY,
            target = "CalendarEvent",
            targetLabel = "Calendar Event",
            displayFields = listOf("title"),
            nullable = false,
            picker = calendarEventPicker,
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
    ),
    childCollections = listOf(),
    owned = listOf(),
    readOnly = false,
    singleField = "calendarEventAttendee",
    listField   = "calendarEventAttendees",
    searchField   = "searchCalendarEventAttendees",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertCalendarEventAttendee",
    deleteField = "deleteCalendarEventAttendee",
    documents = Documents(
        search = "query CalendarEventAttendeeSearch(\$request: CalendarEventAttendeeSearchRequestInput!) {\n  searchCalendarEventAttendees(request: \$request) {\n    rows {\n      pid\n      name\n      email\n      lck\n      createdBy {\n        pid\n        username\n      }\n      calendarEvent {\n        pid\n        title\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        list = null,
        get = "query CalendarEventAttendeeGet(\$pid: ID!) {\n  calendarEventAttendee(pid: \$pid) {\n    pid\n    name\n    email\n    lck\n    createdBy {\n      pid\n      username\n    }\n    calendarEvent {\n      pid\n      title\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertCalendarEventAttendee(\$input: CalendarEventAttendeeInput!) {\n  upsertCalendarEventAttendee(input: \$input) {\n    pid\n    name\n    email\n    lck\n    createdBy {\n      pid\n      username\n    }\n    calendarEvent {\n      pid\n      title\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteCalendarEventAttendee(\$pid: ID!) {\n  deleteCalendarEventAttendee(pid: \$pid)\n}",
    ),
)
