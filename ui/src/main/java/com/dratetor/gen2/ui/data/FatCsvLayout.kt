package com.dratetor.gen2.ui.data

/** CSV export layout with its wire value and display label. */
enum class FatCsvLayout(val wire: String, val label: String) {
    /**
     * The wire string, not the constant name or label, is the serialized value.
     */
    LONG("long", "Long"),
    STACKED("stacked", "Stacked");
}
