/*
 * Turns tab-separated clipboard text into rows of cells, where a cell may be double-quoted with
 * doubled quotes as escapes; it also detects multi-cell text and normalises header labels.
 * parseClipboard moves one index through the text and reads each cell, quoted or plain, up to a
 * terminator defined by parseClipboardEnd. A tab then opens a new cell and a line break opens a
 * new row.
 */
package com.dratetor.gen2.ui.data

fun parseClipboard(text: String): List<List<String>> {
  val txt: String = text
  val rows: MutableList<List<String>> = mutableListOf()
  var row: MutableList<String> = mutableListOf()
  var at: Int = 0
  while (true) {
      var `value`: String? = null
      val start: Int = at
      if ((at < txt.length) && (txt.get(at) == '"')) {
        at++
        val sb: StringBuilder = StringBuilder()
        // An unterminated quote falls back to reading the cell as plain text.
        var closed: Boolean = false
        while (at < txt.length) {
          val ch: Char = txt.get(at)
          if (ch != '"') {
            sb.append(ch)
            at++
          }
          else {
            if (txt.getOrNull(at + 1) == '"') {
              at++
              sb.append('"')
              at++
            }
            else {
              at++
              closed = true
              break
            }
          }
        }
        // A closed quote only counts when the cell ends right after it, so "ab"c is re-read as
        // plain text from the opening quote.
        if (closed && parseClipboardEnd(at, txt)) {
          `value` = sb.toString()
        }
        else {
          at = start
        }
      }
      if (`value` == null) {
        val plain: StringBuilder = StringBuilder()
        while (!parseClipboardEnd(at, txt)) {
          plain.append(txt.get(at))
          at++
        }
        `value` = plain.toString()
      }
      row.add(`value`)
      if (at >= txt.length) {
        rows.add(row)
        return rows
      }
      val c: Char = txt.get(at)
      if (c == '\t') {
        at++
        continue
      }
      // CRLF counts as one row break, and a lone CR or LF also ends the row.
      val width: Int = if (((c == '\r') && (txt.getOrNull(at + 1) == '\n'))) 2 else 1
      at += width
      rows.add(row)
      row = mutableListOf()
      // A trailing line break ends parsing without an empty final row, so "a\tb\n" yields one row
      // [a, b].
      if (at >= txt.length) {
        break
      }
  }
  return rows
}

fun isMultiCell(text: String): Boolean {
  val t: String = text.trimEnd('\r', '\n')
  return t.any({ it == '\t' || it == '\n' || it == '\r' })
}

fun headerKey(text: String): String {
  // Example: " Unit  Price *" becomes "unit price".
  val s: String = text.replace("\\*\\s*$".toRegex(), "").trim().lowercase()
  return s.replace("[\\s_]+".toRegex(), " ")
}

private fun parseClipboardEnd(at: Int, txt: String): Boolean = (at >= txt.length) || ((txt.get(at) == '\t') || ((txt.get(at) == '\n') || (txt.get(at) == '\r')))
