package com.dratetor.gen2.ui.data

/**
 * Selection/export screen identity: either a single table (`kind "table"`) or a composite
 * screen (`kind "composite"`).
 */
data class ExportScreen(
    val kind: String,
    val name: String,
    val label: String,
    /** Whether this composite can be imported. */
    val importable: Boolean = false,
) {
    companion object {
        /**
         * Tables always take the default, so a table screen built here is never importable.
         */
        fun table(name: String, label: String) = ExportScreen("table", name, label)
        /**
         * Composites must state importability explicitly; there is no default here.
         */
        fun composite(name: String, label: String, importable: Boolean) =
            ExportScreen("composite", name, label, importable)
    }
}
