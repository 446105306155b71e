@file:JvmName("RequestActivityKt")

package com.dratetor.gen2.ui.data

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.util.AttributeKey

/**
 * Marks a call as quiet. Quiet calls are left out of [RequestActivity], so they never count as
 * in flight.
 */
fun HttpRequestBuilder.quietly() {
    // Only the key's presence matters; repeating the call changes nothing.
    attributes.put(QUIET, Unit)
}

/**
 * Private, so quietly and isQuiet are the only way to set or test the mark.
 */
private val QUIET = AttributeKey<Unit>("Quiet")
fun HttpRequestBuilder.isQuiet(): Boolean = attributes.contains(QUIET)

/**
 * Puts every call under [activity]'s count, except those marked with [quietly].
 */
fun requestActivityPlugin(activity: RequestActivity): ClientPlugin<Unit> = createClientPlugin("RequestActivity") {
    on(Send) { request ->
        if (request.isQuiet()) {
            proceed(request)
        } else {
            activity.track { proceed(request) }
        }
    }
}
