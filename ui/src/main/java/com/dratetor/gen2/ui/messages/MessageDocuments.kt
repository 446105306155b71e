/*
 * Holds the GraphQL query and mutation texts for the inbox, conversation threads, contacts and
 * message sending. Two shared selection fragments are spliced into most documents, so inbox,
 * start, send and platform-team calls all return the same conversation summary shape. Callers pass
 * these strings with their variables to a GraphQL client.
 */
package com.dratetor.gen2.ui.messages

// ═════════════════════════════════════════════════════════════════════
// GraphQL documents for conversations and messages
// ═════════════════════════════════════════════════════════════════════

internal object MessageDocuments {

    /**
     * Must stay declared above SUMMARY, because object properties initialise in order and an
     * earlier read would splice the text "null".
     */
    private val AUTHOR = "pid name platformTeam me"
    /**
     * Embeds AUTHOR three levels deep; trimIndent only strips the indent the fragments share, so
     * the spliced text keeps its own relative spacing.
     */
    private val SUMMARY = """
    pid
    kind
    status
    subject
    tenant
    startedBy { $AUTHOR }
    members { $AUTHOR }
    startedAt
    lastMessageAt
    unread
    canReply
  """.trimIndent()

    /**
     * ${'$'} yields a literal dollar sign for GraphQL variables, since a bare $ in a Kotlin raw
     * string starts a template.
     */
    val INBOX = """
    query Inbox(${'$'}status: ConversationStatus) {
      inbox(status: ${'$'}status) { $SUMMARY }
    }
  """.trimIndent()

    /**
     * Extends SUMMARY with the full message list, including each attached file and where it was
     * imported.
     */
    val THREAD = """
    query ConversationThread(${'$'}pid: ID!) {
      conversation(pid: ${'$'}pid) {
        $SUMMARY
        messages {
          pid
          from { $AUTHOR }
          body
          sentAt
          screen
          error
          file {
            pid
            name
            size
            expiresAt
            available
            importedInto { kind name label }
          }
        }
      }
    }
  """.trimIndent()

    val CONTACTS = """query MessageContacts(${'$'}search: String) {
  messageContacts(search: ${'$'}search) { pid name username tenants }
}"""

    val START_CONVERSATION = """
    mutation StartConversation(${'$'}to: [ID!]!, ${'$'}subject: String, ${'$'}body: String!) {
      startConversation(to: ${'$'}to, subject: ${'$'}subject, body: ${'$'}body) { $SUMMARY }
    }
  """.trimIndent()

    val MESSAGE_PLATFORM_TEAM = """
    mutation MessagePlatformTeam(${'$'}subject: String, ${'$'}body: String!, ${'$'}screen: String, ${'$'}error: String) {
      messagePlatformTeam(subject: ${'$'}subject, body: ${'$'}body, screen: ${'$'}screen, error: ${'$'}error) { $SUMMARY }
    }
  """.trimIndent()

    val SEND_MESSAGE = """
    mutation SendMessage(${'$'}conversation: ID!, ${'$'}body: String!) {
      sendMessage(conversation: ${'$'}conversation, body: ${'$'}body) { $SUMMARY }
    }
  """.trimIndent()

    /**
     * Selects only pid and unread, enough for a caller to patch one cached conversation.
     */
    val MARK_READ = """mutation MarkConversationRead(${'$'}conversation: ID!) {
  markConversationRead(conversation: ${'$'}conversation) { pid unread }
}"""

    val SET_STATUS =
        """mutation SetConversationStatus(${'$'}conversation: ID!, ${'$'}status: ConversationStatus!) {
  setConversationStatus(conversation: ${'$'}conversation, status: ${'$'}status) { pid status }
}"""
}
