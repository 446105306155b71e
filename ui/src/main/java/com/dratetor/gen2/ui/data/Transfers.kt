package com.dratetor.gen2.ui.data

// Checkpoint names for export and import transfers.
internal const val EXPORT_CHECKPOINT = "EXPORT"
internal const val IMPORT_CHECKPOINT = "IMPORT"

// How many a number stands for in a sentence a person reads, so 62 becomes
// 62 rows and 2465 becomes 2,465 rows.
internal fun rowsText(count: Int): String =
    "${grouped(count)} ${if (count == 1) "row" else "rows"}"

/**
 * Groups from the right by reversing the digits, cutting threes, then reversing back: 2465 becomes
 * "5642", then "564,2", then "2,465".
 */
internal fun grouped(count: Int): String =
    count.toString().reversed().chunked(3).joinToString(",").reversed()

// What the import card says once the file has been taken.
internal fun importStartedText(screen: ExportScreen, started: StartedImport): String =
    "Importing ${rowsText(started.rows)} into ${screen.label} in the background. " +
        "What became of each will be in your messages, kept for ${started.retention}."

// One sentence for both export paths; the count is capped at the rows the
// server will take.
internal fun exportStartedText(total: Int, started: StartedExport, forImport: Boolean): String {
        // A total above the server's limit is shown as the limit, so 5000 with maxRows 2000 reads
        // "2,000 rows".
        val count = minOf(total, started.maxRows)
        return if (forImport) {
            "Exporting ${rowsText(count)} for import in the background. The CSV will be in " +
                "your messages when it is ready, and is kept for ${started.retention}."
        } else {
            "Exporting ${rowsText(count)} in the background. The zip will be in your " +
                "messages when it is ready, and is kept for ${started.retention}."
        }
    }
