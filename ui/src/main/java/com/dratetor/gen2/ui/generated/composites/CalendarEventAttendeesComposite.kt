/*
 * Defines the calendar event attendee screen as a CompositeSpec built by Kotlin's lazy delegate,
 * so construction runs once on first access. The spec bundles a list grid with its search
 * document, get and upsert documents for a single attendee, and a root NodeSpec from node0 that
 * lays out the edit form. All three documents select the same shape: pid, name, email, lck,
 * createdBy, calendarEvent and tenant. A list row, a loaded record and a saved result therefore
 * expose identical fields. The form's reference fields reuse calendarEventPicker and
 * appUserPicker.
 */
package com.dratetor.gen2.ui.generated.composites

import com.dratetor.gen2.ui.composite.CompositeDocuments
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeListSpec
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.calendarEventPicker

// Composite screen for calendar event attendees, built on first use.
val calendarEventAttendeesComposite: CompositeSpec by lazy {
    // The arguments are positional, so their order must match the CompositeSpec constructor. The
    // pair "tenant" and "code" matches the tenant { pid code } selection made by every document
    // here. The name and email columns carry sortKey and filterKey in upper snake case, while the
    // createdBy and calendarEvent columns carry neither.
    CompositeSpec(
        "CalendarEventAttendees",
        "Calendar Event Attendee",
        "Calendar Event Attendees",
        "SCREEN_COMPOSITE_CALENDAR_EVENT_ATTENDEES",
        "CalendarEventAttendee",
        "Calendar Event Attendee",
        "tenant",
        "code",
        false,
        true,
        false,
        CompositeListSpec(
            columns = listOf(
                ColumnSpec(key = "name", label = "Name", sortKey = "NAME", filterKey = "NAME"),
                ColumnSpec(key = "email", label = "Email", sortKey = "EMAIL", filterKey = "EMAIL"),
                ColumnSpec(key = "createdBy", label = "Created By"),
                ColumnSpec(key = "calendarEvent", label = "Calendar Event"),
            ),
            document = """
        query CalendarEventAttendeeSearch(${'$'}request: CalendarEventAttendeeSearchRequestInput!) {
          searchCalendarEventAttendees(request: ${'$'}request) {
            rows {
              pid
              name
              email
              lck
              createdBy {
                pid
                username
              }
              calendarEvent {
                pid
                title
              }
              tenant {
                pid
                code
              }
            }
            totalRows
          }
        }
            """.trimIndent(),
        ),
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        null,
        CompositeDocuments(
            get = """
        query CalendarEventAttendeeGet(${'$'}pid: ID!) {
          calendarEventAttendee(pid: ${'$'}pid) {
            pid
            name
            email
            lck
            createdBy {
              pid
              username
            }
            calendarEvent {
              pid
              title
            }
            tenant {
              pid
              code
            }
          }
        }
            """.trimIndent(),
            getField = "calendarEventAttendee",
            upsert = """
        mutation UpsertCalendarEventAttendee(${'$'}input: CalendarEventAttendeeInput!) {
          upsertCalendarEventAttendee(input: ${'$'}input) {
            pid
            name
            email
            lck
            createdBy {
              pid
              username
            }
            calendarEvent {
              pid
              title
            }
            tenant {
              pid
              code
            }
          }
        }
            """.trimIndent(),
            upsertField = "upsertCalendarEventAttendee",
        ),
        node0(),
    )
}

/**
 * This is the root form node for one attendee, rendered inline and marked tenantOwned. node0 is
 * private to its file, so each composite file in this package can declare its own node0 without
 * clashing. calendarEvent is required through the positional true, and its relationship is not
 * nullable; email leaves out the required flag by switching to the named span. createdBy is
 * readOnly, derived and defaultsToUser, with a nullable AppUser relationship. Both relationships
 * repeat their picker's displayFields (title and username) and the nested selections above, so all
 * three must change together.
 */
private fun node0(): NodeSpec =
    NodeSpec(
        "",
        "Calendar Event Attendee",
        "Calendar Event Attendee",
        true,
        "CalendarEventAttendee",
        "Calendar Event Attendee",
        listOf("name"),
        Presentation.INLINE,
        tenantOwned = true,
        fields = listOf(
            CompositeFieldSpec(
                "calendarEvent",
                "calendarEvent",
                "Calendar Event",
                Control.REFERENCE,
                true,
                6,
                relationship = RelationshipSpec(
                    name = "calendarEvent", label = "Calendar Event",
                    kind = RelationKind.FOREIGN_KEY,
                    target = "CalendarEvent", targetLabel = "Calendar Event",
                    displayFields = listOf("title"),
                    nullable = false, picker = calendarEventPicker,
                ),
            ),
            CompositeFieldSpec("name", "name", "Name", Control.TEXT, true, 6),
            CompositeFieldSpec("email", "email", "Email", Control.TEXT, span = 6),
            CompositeFieldSpec(
                "createdBy",
                "createdBy",
                "Created By",
                Control.REFERENCE,
                span = 4,
                readOnly = true,
                derived = true,
                defaultsToUser = true,
                relationship = RelationshipSpec(
                    name = "createdBy", label = "Created By",
                    kind = RelationKind.FOREIGN_KEY,
                    target = "AppUser", targetLabel = "App User",
                    displayFields = listOf("username"),
                    nullable = true, picker = appUserPicker,
                ),
            ),
        ),
    )
