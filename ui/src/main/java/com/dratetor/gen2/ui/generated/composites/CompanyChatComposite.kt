/*
 * Defines the company chat screen as a lazily built CompositeSpec. It holds a list of company
 * messages, get and upsert documents for a single message, and a root node whose form edits only
 * the body. The list columns read postedAt, the nested createdBy.username and body from each row.
 * The get and upsert results also return postedAt and createdBy, so the screen receives them even
 * though no form field sets them.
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

// Composite screen for the company-wide chat, built on first use.
val companyChatComposite: CompositeSpec by lazy {
    // The column key createdBy.username is a dotted path into the nested createdBy selection,
    // whereas the attendee screen's createdBy column names the object itself. Only the postedAt
    // and body columns carry sort and filter keys.
    CompositeSpec(
        "CompanyChat",
        "Message",
        "Company chat",
        "SCREEN_COMPOSITE_COMPANY_CHAT",
        "CompanyMessage",
        "Company Message",
        "tenant",
        "code",
        false,
        true,
        false,
        CompositeListSpec(
            columns = listOf(
                ColumnSpec(key = "postedAt", label = "Posted", sortKey = "POSTED_AT", filterKey = "POSTED_AT"),
                ColumnSpec(key = "createdBy.username", label = "Created By Username"),
                ColumnSpec(key = "body", label = "Body", sortKey = "BODY", filterKey = "BODY"),
            ),
            document = """
        query CompanyMessageSearch(${'$'}request: CompanyMessageSearchRequestInput!) {
          searchCompanyMessages(request: ${'$'}request) {
            rows {
              pid
              body
              postedAt
              lck
              createdBy {
                pid
                username
              }
              tenant {
                pid
                code
              }
              createdBy {
                pid
                username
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
        query CompanyMessageGet(${'$'}pid: ID!) {
          companyMessage(pid: ${'$'}pid) {
            pid
            body
            postedAt
            lck
            createdBy {
              pid
              username
            }
            tenant {
              pid
              code
            }
          }
        }
            """.trimIndent(),
            getField = "companyMessage",
            upsert = """
        mutation UpsertCompanyMessage(${'$'}input: CompanyMessageInput!) {
          upsertCompanyMessage(input: ${'$'}input) {
            pid
            body
            postedAt
            lck
            createdBy {
              pid
              username
            }
            tenant {
              pid
              code
            }
          }
        }
            """.trimIndent(),
            upsertField = "upsertCompanyMessage",
        ),
        node0(),
    )
}

/**
 * The single body field is a required TEXTAREA with span 12. body is also the node's display
 * field, so a message is labelled by its own text.
 */
private fun node0(): NodeSpec =
    NodeSpec(
        "",
        "Message",
        "Message to everyone",
        true,
        "CompanyMessage",
        "Company Message",
        listOf("body"),
        Presentation.INLINE,
        tenantOwned = true,
        fields = listOf(
            CompositeFieldSpec("body", "body", "Body", Control.TEXTAREA, true, 12),
        ),
    )
