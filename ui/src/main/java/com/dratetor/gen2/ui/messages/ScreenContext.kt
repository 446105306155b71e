package com.dratetor.gen2.ui.messages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Cap on the recorded screen description. */
internal const val SCREEN_LIMIT = 255

/** The errors shown by the current composition, or null when none are collected. */
val LocalShownErrors: ProvidableCompositionLocal<ShownErrors?> = staticCompositionLocalOf { null }

/**
 * Shows [text] as the visible error for the scope that calls it, and
 * clears it when that scope leaves the composition.
 *
 * The visible text is whitespace-collapsed so a wrapping validation
 * message reads as one line, and the effect is keyed on that line so
 * it is shown again only when the message changes. Nothing is shown
 * when there is no [LocalShownErrors] or the text is blank.
 *
 * Keyed on a per-scope token rather than letting the scope clear it:
 * Compose runs sibling DisposableEffects in an unspecified order, so
 * a scope that cleared its own error on exit could erase one a later
 * sibling had just shown.
 */
@Composable
fun ShownError(text: String?) {
    // Without a collector there is nowhere to show the error, so no effect runs.
    val errors = LocalShownErrors.current ?: return
    // A message wrapped over several indented lines becomes one single-spaced line.
    val line = text?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
    if (line.isEmpty()) return
    DisposableEffect(errors, line) {
        // A fresh token per effect run, so hide removes only this run's entry, even when a sibling
        // shows the same text.
        val key = Any()
        errors.show(key, line)
        onDispose { errors.hide(key) }
    }
}

/** Cap on the recorded screen error. */
internal const val ERROR_LIMIT = 2000

/**
 * A validation message keyed to the field label that produced it, so the
 * log names the fix — "EmployeeID: requis" rather than a bare "requis".
 * Null when there is no message.
 */
internal fun fieldError(label: String, message: String?): String? {
    if (message.isNullOrBlank()) return null
    // Drops a trailing asterisk and its surrounding spaces: "Name *" gives "Name".
    val name = label.replace(Regex("""\s*\*\s*$"""), "").trim()
    // A label made only of an asterisk leaves the bare message.
    return if (name.isEmpty()) message else "$name: $message"
}

/**
 * The errors as one message, one per line, clipped to [ERROR_LIMIT];
 * null when there are none to show.
 */
internal fun errorsText(errors: List<String>): String? =
    if (errors.isEmpty()) null else clip(errors.joinToString("\n"), ERROR_LIMIT)

/** [text] clipped to at most [limit] characters, the tail marked by an
    ellipsis. */
internal fun clip(text: String, limit: Int): String =
    if (text.length <= limit) text else text.take(limit - 1) + "\u2026"

/**
 * One line naming where the user is, for the log: [label] plus [known]
 * (left out when [label] without spaces already equals it) and a
 * "table" marker so the record says which mode the screen drives.
 * [what] is what it shows. When [label] is null, [known] stands alone.
 *
 * It is forensic context, not an identifier, so it keeps the label's
 * spaces — "GESTION EMPLOYES [zut9]" reads at a glance where a
 * concatenated "zut9GESTIONEMPLOYES" reads as noise — clipped to
 * [SCREEN_LIMIT] with an ellipsis.
 */
internal fun describeScreen(
    label: String?,
    known: String,
    table: Boolean,
    what: String,
): String {
    val name = when {
        label == null -> known
        // "A B" with known "AB" gives "A B", not "A B [AB]".
        label.replace(Regex("""\s+"""), "") == known -> label
        else -> "$label [$known]"
    }
    // With SCREEN_LIMIT 255, a longer line keeps 254 characters plus the ellipsis.
    return clip(name + (if (table) " table" else "") + " · $what", SCREEN_LIMIT)
}
