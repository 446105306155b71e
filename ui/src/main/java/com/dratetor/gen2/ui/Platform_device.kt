package com.dratetor.gen2.ui

import com.dratetor.gen2.ui.session.SessionJar
import io.ktor.http.Url

/**
 * Plain concatenation, so the path goes straight after the address's trailing "/".
 */
fun serverUrl(path: String): String = DeviceServer.address + path

/** Device builds answer from the cookie jar. */
fun csrfToken(): String? = SessionJar.value("XSRF-TOKEN", Url(DeviceServer.address))?.let(::percentDecoded)

fun serverSetting(): ServerSetting? = DeviceServer
