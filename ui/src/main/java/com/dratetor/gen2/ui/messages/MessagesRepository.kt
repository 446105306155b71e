/*
 * Wraps conversation queries and mutations over the GraphQL client. Each method builds a JSON
 * variables object, sends it with a document from MessageDocuments through execute, and reads one
 * named field from the result. Read methods turn that field into model types through decode, so a
 * missing or JSON null field becomes null or an empty list. Methods that create a conversation
 * take its pid through pidOf; the other mutations ignore the response.
 */
package com.dratetor.gen2.ui.messages

import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.serverJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.serializer

/** Conversation operations over GraphQL. */
class MessagesRepository(private val graphql: GraphQLClient) {

  /** The caller's inbox for a status; empty when the server returns none. */
  suspend fun inbox(status: ConversationStatus): List<Conversation> =
    decode<List<Conversation>?>(
      graphql
        .execute(
          MessageDocuments.INBOX,
          buildJsonObject { put("status", status.name) },
        )["inbox"],
    ) ?: emptyList()

  /** One conversation, or null when the server returns none. */
  suspend fun conversation(pid: String): Conversation? =
    decode<Conversation?>(
      graphql
        .execute(MessageDocuments.THREAD, buildJsonObject { put("pid", pid) })["conversation"]
    )

  /** Message contacts, optionally narrowed by a search query. */
  suspend fun contacts(search: String?): List<MessageContact> =
    decode<List<MessageContact>?>(
      graphql
        .execute(MessageDocuments.CONTACTS, buildJsonObject { put("search", search) })[
          "messageContacts"
        ]
    ) ?: emptyList()

  /** Opens a conversation with the given recipients. Returns the new pid. */
  suspend fun startConversation(
    to: List<String>,
    subject: String?,
    body: String,
  ): String {
    val data =
      graphql.execute(
        MessageDocuments.START_CONVERSATION,
        buildJsonObject {
          // Each recipient becomes one string element of a JSON array; an empty list sends an
          // empty array.
          putJsonArray("to") { to.forEach { add(JsonPrimitive(it)) } }
          // A null subject is written as JSON null, so the key is still present.
          put("subject", subject)
          put("body", body)
        },
      )
    return pidOf(data["startConversation"])
  }

  /** Sends a message to the platform team. Returns the conversation pid. */
  suspend fun messagePlatformTeam(
    subject: String?,
    body: String,
    screen: String?,
    error: String?,
  ): String {
    val data =
      graphql.execute(
        MessageDocuments.MESSAGE_PLATFORM_TEAM,
        buildJsonObject {
          // Like subject, a null screen or error is sent as an explicit JSON null.
          put("subject", subject)
          put("body", body)
          put("screen", screen)
          put("error", error)
        },
      )
    return pidOf(data["messagePlatformTeam"])
  }

  /** Appends one message to a conversation. */
  suspend fun send(conversation: String, body: String) {
    graphql.execute(
      MessageDocuments.SEND_MESSAGE,
      buildJsonObject {
        put("conversation", conversation)
        put("body", body)
      },
    )
  }

  /**
   * Marks the conversation read; the mutation's result is not inspected.
   */
  suspend fun markRead(conversation: String) {
    graphql.execute(
      MessageDocuments.MARK_READ,
      buildJsonObject { put("conversation", conversation) },
    )
  }

  suspend fun setStatus(conversation: String, status: ConversationStatus) {
    graphql.execute(
      MessageDocuments.SET_STATUS,
      buildJsonObject {
        put("conversation", conversation)
        // Sends the enum constant's declared name as the status string.
        put("status", status.name)
      },
    )
  }

  /**
   * Both an absent key and JSON null give null, leaving the default to the caller. Otherwise the
   * serializer for T is resolved from the serverJson module, and a shape mismatch throws from
   * decoding.
   */
  private inline fun <reified T> decode(element: JsonElement?): T? {
    if (element == null || element is JsonNull) return null
    return serverJson.decodeFromJsonElement<T>(serverJson.serializersModule.serializer(), element)
  }

  /**
   * For a result of {"pid":"abc"} this returns abc. A missing object or pid throws
   * IllegalStateException through error.
   */
  private fun pidOf(element: JsonElement?): String =
    (element as? JsonObject)?.get("pid")?.jsonPrimitive?.content
      ?: error("The server answered without the conversation.")
}
