package com.dratetor.gen2.ui.scout

import com.dratetor.gen2.ui.format.formatMoney

/**
 * Format one raw result cell for display. Enum cells are mapped to the label
 * of the matching option of their catalogue column. Unmapped values pass through.
 */
fun formatCell(
    value: String?,
    column: ScoutResultColumn,
    catalogue: ScoutCatalogue,
    table: String,
): String {
    if (value == null) return ""
    return when (column.kind) {
        ScoutValueKind.INTEGER ->
            if (value.toDoubleOrNull() != null) formatMoney(value, 0) else value
        ScoutValueKind.DECIMAL ->
            if (value.toDoubleOrNull() != null) formatMoney(value, 2) else value
        ScoutValueKind.BOOLEAN -> when (value) {
            "true" -> "Yes"
            "false" -> "No"
            else -> value
        }
        // Keeps the first 16 characters after replacing 'T' with a space; shorter text stays
        // whole.
        ScoutValueKind.DATETIME -> value.replace('T', ' ').take(16)
        ScoutValueKind.ENUM -> {
            // Drops an '@' suffix and a leading MIN: or MAX:, so "MAX:a.b@x" looks up "a.b".
            val path = column.key.substringBefore('@')
                .replace(Regex("^(MIN|MAX):"), "")
            // The column's parent path, whose catalogue columns are searched for the full path.
            val linkPath = path.split('.').dropLast(1).joinToString(".")
            val match = catalogue.columns(table, linkPath).firstOrNull { it.path == path }
            match?.options?.firstOrNull { it.value == value }?.label ?: value
        }
        else -> value
    }
}

fun ScoutResultColumn.numeric(): Boolean =
    kind == ScoutValueKind.INTEGER || kind == ScoutValueKind.DECIMAL
