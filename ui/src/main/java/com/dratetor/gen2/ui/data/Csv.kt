package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.format.WallClock
import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.format.wallClock

/**
 * CSV serialization: CRLF row separators, quoting only where RFC 4180 demands, and a leading
 * apostrophe to neutralise spreadsheet-formula triggers. [csvBytes] adds a UTF-8 BOM.
 */

// ------------------------------------------------------------------------------------
// Per-cell quoting
// ------------------------------------------------------------------------------------

private const val CSV_NEWLINE = "\r\n"

/** A cell whose value Excel/Sheets would read as a FORMULA rather than text. */
private val FORMULA_LEAD = Regex("^[=+@\t\r]")

/** A plain number, e.g. '-5' or '-3.5'; a '-' lead that forms one is left unguarded. */
private val NUMERIC = Regex("^-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?$")

/**
 * Quotes a cell only where RFC 4180 demands: when it carries a comma, a double quote, a
 * carriage return, or a line feed (or has surrounding whitespace the reader would trim).
 * Embedded quotes are doubled. Plain values are returned unchanged.
 *
 * A formula-injection ("CSV injection") guard is applied first: a value that leads with `=`,
 * `+`, `@`, tab or CR, or with `-` without being a plain number, is prefixed with an apostrophe
 * so a spreadsheet reads it as text. A negative number such as `-45.00` is left untouched.
 */
fun csvCell(value: String): String {
  var v: String = value
  val leadsWithFormula: Boolean = FORMULA_LEAD.containsMatchIn(v)
  val negativeNumber: Boolean = v.startsWith("-") && !NUMERIC.matches(v)
  // The apostrophe goes in before the quoting check, so any quotes added below wrap it too.
  // "-45.00" stays as it is, while "-A1" becomes "'-A1".
  if (leadsWithFormula || negativeNumber) v = "'" + v
  val needsQuote: Boolean =
      NEEDS_QUOTING.containsMatchIn(v) || (v != v.trim())
  if (!needsQuote) return v
  // The cell say "hi" is written as "say ""hi""".
  return "\"" + v.replace("\"", "\"\"") + "\""
}

/** A double quote, carriage-return, line-feed or a comma all force quoting per RFC 4180. */
private val NEEDS_QUOTING = Regex("[\"\r\n,]")

// ------------------------------------------------------------------------------------
// CSV writer
// ------------------------------------------------------------------------------------

/** UTF-8 byte-order mark, so a spreadsheet opens the file with the right encoding. */
const val CSV_BOM: String = "\uFEFF"

/**
 * Serializes column headers + data rows to CSV text with CRLF row separators.
 *
 * [columns] are the header labels and [rows] the data; a row shorter than the header is padded
 * with empty cells.
 */
fun toCsv(columns: List<String>, rows: List<List<String>>): String {
  val sb: StringBuilder = StringBuilder()
  sb.append(columns.joinToString(",", transform = ::csvCell)).append(CSV_NEWLINE)
  for (row: List<String> in rows) {
    // Only header positions are written. Short rows get empty cells and cells beyond the header
    // count are dropped.
    val cells: String = columns.indices.joinToString(",") { i ->
      csvCell(if (i < row.size) row.get(i) else "")
    }
    sb.append(cells).append(CSV_NEWLINE)
  }
  return sb.toString()
}

/**
 * The BOM-prefixed CSV as UTF-8 bytes.
 */
fun csvBytes(columns: List<String>, rows: List<List<String>>): ByteArray =
    (CSV_BOM + toCsv(columns, rows)).encodeToByteArray()

// ------------------------------------------------------------------------------------
// Filenames
// ------------------------------------------------------------------------------------

/** Lower-case, hyphen-separated filename slug; [fallback] when the label has no usable chars. */
fun slugOf(title: String, fallback: String): String {
  // "Q3 Stock!" becomes "q3-stock". A label with no ASCII letters or digits yields the fallback.
  val slug: String = title.lowercase().replace("[^a-z0-9]+".toRegex(), "-").trim('-')
  return slug.ifEmpty { fallback }
}

/**
 * The download filename for a [title] + [extension]: the slug plus a date-time stamp of [at].
 */
fun exportFilename(title: String, extension: String, at: Long = nowMillis()): String {
  val wall: WallClock = wallClock(at, "")
  // Dashes and colons are stripped, so the date and the time each become a digit run, joined by
  // one hyphen.
  val stamp: String = wall.date.replace("-", "") + ("-" + wall.time.replace(":", ""))
  return slugOf(title, "export") + ("-" + stamp) + "." + extension
}
