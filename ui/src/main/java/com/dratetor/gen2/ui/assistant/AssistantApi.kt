package com.dratetor.gen2.ui.assistant

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.data.serverJson
import com.dratetor.gen2.ui.percentEncoded
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.preparePost
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.utils.EmptyContent
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import kotlin.jvm.internal.Ref
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The assistant's calls under `api/assistant/`. The backend talks to the AI provider; this client
 * reads and saves the setups, the chats and the data access, and streams one turn at a time.
 */
class AssistantApi(private val http: HttpClient) {

    /** The data access the assistant holds, as the server last granted or reported it. */
    var access: String = "READ"
        private set

    private var token: TokenAnswer? = null
    private var tokenUntil = 0L

    suspend fun settings(): AssistantSettings = call<AssistantSettings>(HttpMethod.Get, "settings").also { access = it.access }

    suspend fun saveSetup(
        provider: String,
        model: String?,
        baseUrl: String?,
        protocol: String?,
        key: String?,
        clearKey: Boolean,
        isDefault: Boolean,
    ): AssistantSettings = call<AssistantSettings>(HttpMethod.Put, "setups/${percentEncoded(provider)}") {
        setBody(SetupBody(model, baseUrl, protocol, key, clearKey, isDefault))
    }.also { access = it.access }

    suspend fun deleteSetup(provider: String): AssistantSettings =
        call<AssistantSettings>(HttpMethod.Delete, "setups/${percentEncoded(provider)}").also { access = it.access }

    suspend fun models(provider: String): List<String> =
        call<ModelList>(HttpMethod.Get, "setups/${percentEncoded(provider)}/models").models

    /** Asks for [level] ("READ" or "WRITE"); [access] becomes what the server grants. */
    suspend fun setAccess(level: String) {
        fetchToken(level)
    }

    suspend fun chats(): List<ChatSummary> = call<ChatList>(HttpMethod.Get, "chats").chats

    suspend fun chat(pid: String): ChatDetail = call(HttpMethod.Get, "chats/${percentEncoded(pid)}")

    suspend fun rename(pid: String, title: String) {
        call<Unit>(HttpMethod.Patch, "chats/${percentEncoded(pid)}") { setBody(buildJsonObject { put("title", title) }) }
    }

    suspend fun delete(pid: String) {
        call<Unit>(HttpMethod.Delete, "chats/${percentEncoded(pid)}")
    }

    /** Confirms or cancels a staged change; the answer is the note that records it. */
    suspend fun answerPreview(pid: String, previewId: String, confirm: Boolean): JsonElement =
        call(HttpMethod.Post, "chats/${percentEncoded(pid)}/previews/${percentEncoded(previewId)}") {
            setBody(buildJsonObject { put("confirm", confirm) })
        }

    /**
     * Runs one turn, handing each event of the stream to [onEvent]. A null [chat] starts a new
     * one. When the server says the token lapsed before anything was heard, a new token is
     * fetched and the turn is sent once more.
     */
    suspend fun turn(
        chat: String?,
        provider: String?,
        model: String?,
        prompt: String,
        onEvent: (TurnEvent) -> Unit,
    ) {
        val retried = Ref.BooleanRef()
        val heard = Ref.BooleanRef()
        while (true) {
            val lapsed = Ref.BooleanRef()
            val body = TurnBody(chat, provider, model, prompt, currentToken().token)
            http.preparePost(serverUrl("api/assistant/turn")) {
                accept(ContentType.Text.EventStream)
                contentType(ContentType.Application.Json)
                setBody(body)
            }.execute { handleTurnResponse(it, retried, lapsed, heard, onEvent) }
            if (!lapsed.element) return
            token = null
            retried.element = true
        }
    }

    /** The server's `message` from a refused request, or null when it gave none. */
    internal suspend fun refusal(response: HttpResponse): String? =
        runCatching { serverJson.decodeFromString<Refusal>(response.bodyAsText()).message }.getOrNull()

    private suspend fun currentToken(): TokenAnswer =
        token?.takeIf { System.currentTimeMillis() < tokenUntil } ?: fetchToken(access)

    private suspend fun fetchToken(level: String): TokenAnswer {
        val answer = call<TokenAnswer>(HttpMethod.Post, "token") { setBody(buildJsonObject { put("access", level) }) }
        token = answer
        tokenUntil = System.currentTimeMillis() + answer.expiresIn * 1000
        access = answer.access
        return answer
    }

    private suspend inline fun <reified T> call(
        method: HttpMethod,
        path: String,
        configure: HttpRequestBuilder.() -> Unit = {},
    ): T {
        val response = http.request {
            url(serverUrl("api/assistant/$path"))
            this.method = method
            configure()
            if (body !is EmptyContent) contentType(ContentType.Application.Json)
        }
        if (!response.status.isSuccess()) {
            throw ServerException(refusal(response) ?: "The assistant could not do that (${response.status.value}).", response.status.value)
        }
        // A 204 carries no body; only Unit callers expect one.
        return if (T::class == Unit::class) Unit as T else response.body()
    }
}

@Serializable
private data class SetupBody(
    val model: String?,
    val baseUrl: String?,
    val protocol: String?,
    val key: String?,
    val clearKey: Boolean,
    val isDefault: Boolean,
)

@Serializable
private data class TurnBody(
    val chat: String?,
    val provider: String?,
    val model: String?,
    val prompt: String,
    val token: String,
)

@Serializable
private data class ModelList(val models: List<String> = emptyList())

// Respuesta del backend al pedir un token: el token, su vigencia, el acceso y la URL MCP.
@Serializable
private data class TokenAnswer(
    val token: String = "",
    val expiresIn: Long = 0,
    val access: String = "READ",
    val url: String = "mcp/assistant",
)

/**
 * A missing message decodes as null, and being private, only this file can use it.
 */
@Serializable
private data class Refusal(val message: String? = null)

/**
 * A payload without a chats field decodes to an empty list.
 */
@Serializable
private data class ChatList(
    val chats: List<ChatSummary> = emptyList(),
)

/**
 * Reads one turn response as a server-sent event stream, handing each event
 * to [onEvent] as it arrives. A non-2xx response carries the refusal body
 * and is raised as a [ServerException].
 *
 * Lapsed credentials are reported to the caller rather than raised: a `401`
 * response, or a `token` error event before any other event was heard, sets
 * [lapsed] unless the turn was already [retried].
 */
internal suspend fun AssistantApi.handleTurnResponse(
    response: HttpResponse,
    retried: Ref.BooleanRef,
    lapsed: Ref.BooleanRef,
    heard: Ref.BooleanRef,
    onEvent: (TurnEvent) -> Unit,
) {
    if (!response.status.isSuccess()) {
        if (response.status.value == 401 && !retried.element) {
            // Nothing was read from this turn yet, so the caller may retry.
            lapsed.element = true
            return
        }
        throw ServerException(refusal(response) ?: "The assistant could not answer (${response.status.value}).", response.status.value)
    }
    val channel = response.bodyAsChannel()
    var eventName: String? = null
    val data = StringBuilder()
    while (true) {
        // At end of stream, an event without a closing blank line is dropped.
        val line = channel.readUTF8Line() ?: return
        when {
            line.isEmpty() -> {
                // A blank line ends one event; blocks without data are skipped.
                if (data.isNotEmpty()) {
                    // Data that is not a JSON object becomes an empty object instead of ending the
                    // stream.
                    val json = runCatching { serverJson.parseToJsonElement(data.toString()).jsonObject }.getOrNull()
                    val event = TurnEvent(eventName ?: "message", json ?: JsonObject(emptyMap()))
                    if (event.name == "error" && event.data["code"]?.jsonPrimitive?.content == "token" &&
                        !heard.element && !retried.element
                    ) {
                        // An expired token reported before any event was
                        // heard: let the caller retry the whole turn.
                        lapsed.element = true
                        return
                    }
                    // Error events do not count as heard, so a token error that follows only other
                    // errors still lets the caller retry.
                    if (event.name != "error") heard.element = true
                    onEvent(event)
                }
                // Resets the name so the next event defaults to "message".
                eventName = null
                data.setLength(0)
            }
            line.startsWith("event:") -> eventName = line.substring(6).trim()
            line.startsWith("data:") -> {
                // Several data lines in one event are joined with newlines, so "data: a" then
                // "data: b" gives "a\nb".
                if (data.isNotEmpty()) data.append('\n')
                // Only one leading space is dropped, so "data:  x" keeps " x".
                data.append(line.substring(5).removePrefix(" "))
            }
        }
    }
}
