package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.document.DocumentViewer
import com.dratetor.gen2.ui.document.isPdf
import com.dratetor.gen2.ui.platform.saveFile

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

/**
 * Run a report for one composite row and show / download the output.
 *
 * A PDF is opened in the embedded viewer; any other output is saved through the platform.
 */
class ReportRunner(private val http: HttpClient, private val viewer: DocumentViewer) {

    suspend fun run(code: String, rowId: String, format: String, range: ReportRange? = null) {
        // The default name is the lowercased code plus the format, e.g. code "INV" with format
        // "pdf" gives "inv.pdf".
        open(reportUrl(code, rowId, format, range), fallback = "${code.lowercase()}.$format")
    }

    /** Fetch the report at [url]; [fallback] supplies the default file name and extension. */
    suspend fun open(url: String, fallback: String) {
        val response: HttpResponse = http.get(url)
        if (!response.status.isSuccess()) {
            // A body that cannot be read counts as empty, so the generic message with the status
            // code is used instead.
            val said = runCatching { response.bodyAsText().trim() }.getOrElse { "" }
            throw ServerException(said.ifEmpty { "The report could not be run (${response.status.value})." }, response.status.value)
        }
        // Parameters are dropped, so "application/pdf; charset=x" compares as "application/pdf".
        val contentType = response.headers["Content-Type"]?.substringBefore(';') ?: ""
        val name = filenameOf(
            response.headers["Content-Disposition"],
            fallback.substringBeforeLast('.'),
            fallback.substringAfterLast('.'),
        )
        if (isPdf(name, contentType)) viewer.show(name, response.bodyAsBytes()) else saveFile(name, contentType, response.bodyAsBytes())
    }
}
