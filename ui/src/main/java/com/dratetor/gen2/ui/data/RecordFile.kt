package com.dratetor.gen2.ui.data

/** A record download's format. */
enum class RecordFile(val label: String) {
    /**
     * Each label is the format's display text; the CSV entries differ only in layout.
     */
    PDF("PDF"),
    CSV_LONG("CSV (Long)"),
    CSV_STACKED("CSV (Stacked)"),
}
