package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.composite.filenameOf
import com.dratetor.gen2.ui.document.DocumentViewer
import com.dratetor.gen2.ui.document.isPdf
import com.dratetor.gen2.ui.percentEncoded
import com.dratetor.gen2.ui.platform.saveFile
import com.dratetor.gen2.ui.serverUrl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Calls a screen's export and import endpoints on the server and saves or shows the files
 * they return.
 */
class TransferApi(
    private val http: HttpClient,
    private val viewer: DocumentViewer,
) {
    /** One screen's endpoint under [root]; kind and name arrive percent-encoded. */
    private fun path(root: String, screen: ExportScreen): String =
        serverUrl("$root/${screen.kind.percentEncoded()}/${screen.name.percentEncoded()}")

    /** `GET exports/{kind}/{name}/{pid}?layout=…` — the CSV of one export. */
    suspend fun downloadCsv(screen: ExportScreen, pid: String, layout: FatCsvLayout) {
        // The pid is encoded like kind and name; layout.wire goes into the query unencoded.
        val response = http.get("${path("exports", screen)}/${pid.percentEncoded()}" +
            "?layout=${layout.wire}")
        save(response, "The CSV could not be made", screen.name, "csv")
    }

    /** `GET exports/{kind}/{name}/{pid}?format=pdf` — the PDF of one export. */
    suspend fun downloadPdf(screen: ExportScreen, pid: String) {
        val response = http.get("${path("exports", screen)}/${pid.percentEncoded()}" +
            "?format=pdf")
        save(response, "The PDF could not be made", screen.name, "pdf")
    }

    /** `GET imports/{kind}/{name}/template` — the import template as CSV. */
    suspend fun downloadTemplate(screen: ExportScreen) {
        val response = http.get("${path("imports", screen)}/template")
        // The template name gets its own suffix so it differs from an export of the same screen.
        save(response, "The template could not be made", "${screen.name}-import-template", "csv")
    }

    /** `POST exports/{kind}/{name}` — starts an export of [request] in [layout], labelled
     *  with the screen's label, and returns the started job. */
    suspend fun startExport(
        screen: ExportScreen, request: JsonObject, layout: String,
    ): StartedExport {
        val response = http.post(path("exports", screen)) {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("request", request)
                put("layout", layout)
                put("label", screen.label)
            })
        }
        if (!response.status.isSuccess()) {
            throw refusal(response, "The export could not be started")
        }
        // The body is deserialized only after the status check, so an error body never reaches the
        // decoder.
        return response.body()
    }

    /** `POST imports/{kind}/{name}` — uploads the CSV file as multipart form data, with the
     *  screen's label, and returns the started import. */
    suspend fun startImport(screen: ExportScreen, name: String, bytes: ByteArray): StartedImport {
        val response = http.submitFormWithBinaryData(
            url = path("imports", screen),
            formData = formData {
                append("file", bytes, Headers.build {
                    append(HttpHeaders.ContentType, "text/csv")
                    // Quotes are stripped so the name cannot end the quoted filename parameter
                    // early; the label field follows the file in the same form.
                    append(HttpHeaders.ContentDisposition, "filename=\"${name.replace("\"", "")}\"")
                })
                append("label", screen.label)
            },
        )
        if (!response.status.isSuccess()) {
            throw refusal(response, "The file could not be uploaded")
        }
        return response.body()
    }

    /**
     * `POST imports/{kind}/{name}/sheet` — the sheet for [results] when given, otherwise
     * for [pids].
     */
    suspend fun loadSheet(
        screen: ExportScreen, pids: List<String>, results: String? = null,
    ): SheetData {
        val response = http.post("${path("imports", screen)}/sheet") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                // When results is given, pids are not sent at all; an empty pids list is sent as
                // an empty array.
                if (results != null) put("results", results)
                else put("pids", buildJsonArray { pids.forEach { add(JsonPrimitive(it)) } })
            })
        }
        if (!response.status.isSuccess()) {
            throw refusal(response, "The sheet could not be opened")
        }
        return response.body()
    }

    /** Saves successful binary responses; an error response is never saved as a file. */
    private suspend fun save(
        response: HttpResponse, fallback: String, stem: String, extension: String,
    ) {
        // This check comes before any body read, so an error body is never shown or saved.
        if (!response.status.isSuccess()) throw refusal(response, fallback)
        // Parameters are dropped, so "text/csv; charset=utf-8" becomes "text/csv"; with no header
        // the type is empty and only the name decides the PDF check.
        val type = response.headers[HttpHeaders.ContentType]?.substringBefore(';').orEmpty()
        val name = filenameOf(response.headers[HttpHeaders.ContentDisposition], stem, extension)
        // A PDF opens in the viewer; anything else is saved as a file.
        if (isPdf(name, type)) viewer.show(name, response.bodyAsBytes())
        else saveFile(name, type, response.bodyAsBytes())
    }

    /** The exception for a refused request: the server's plain-text body as the message,
     *  or, when the body is empty, HTML or JSON, the fallback followed by the HTTP status. */
    private suspend fun refusal(
        response: HttpResponse, fallback: String,
    ): ServerException {
        // A body that cannot be read counts as empty, so the message falls back, e.g. a 502 with
        // an HTML page becomes "The export could not be started (502).".
        val said = runCatching { response.bodyAsText().trim() }.getOrDefault("")
        val status = response.status.value
        return ServerException(
            if (said.isNotEmpty() && !said.startsWith("<") && !said.startsWith("{")) said
            else "$fallback ($status).",
            status,
        )
    }
}
