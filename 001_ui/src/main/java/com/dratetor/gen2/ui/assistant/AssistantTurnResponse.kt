package com.dratetor.gen2.ui.assistant

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.data.serverJson
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.readLine
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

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
        val line = channel.readLine() ?: return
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
