/*
 * Shows one dashboard as a header row above a panel grid. The header holds the title, a time-range
 * picker for ranged dashboards, custom From/To fields with Apply, and a refresh button. The
 * presets, the selected choice and the active range are keyed on the dashboard, so they reset when
 * the dashboard changes. The custom text fields and the refresh counter are remembered without a
 * key, so they keep their values across dashboards. The active range and the refresh counter both
 * flow into BoardView.
 */
package com.dratetor.gen2.ui.dashboards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.DateKind
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import com.dratetor.gen2.ui.dashboards.board.BoardView
import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut

/**
 * A Grafana dashboard shown as a panel grid ([BoardView]). Ranged
 * dashboards get a time-range picker with a custom From/To option;
 * other dashboards are loaded with a fixed "now" range.
 */
@Composable
fun DashboardScreen(dashboard: DashboardSpec) {
    // choicesFor yields the preset list and the default key together, and this is recomputed only
    // when the dashboard changes.
    val (choices, defaultChoice) = remember(dashboard) { choicesFor(dashboard) }
    var choice by remember(dashboard) { mutableStateOf(defaultChoice) }
    var range: GrafanaRange? by remember(dashboard) {
        // If no preset key matches the default, range starts as null and BoardView falls back to
        // the dashboard's own bounds.
        mutableStateOf(choices.firstOrNull { it.key == defaultChoice }?.range)
    }
    var customFrom by remember { mutableStateOf("") }
    var customTo by remember { mutableStateOf("") }
    var refreshKey by remember { mutableIntStateOf(0) }
    // When either field fails to parse, or From is not strictly before To, Apply does nothing, so
    // the last valid range stays active. Both bounds are stored as decimal millisecond strings.
    val apply = {
        val f = fromLocalInput(customFrom)
        val t = fromLocalInput(customTo)
        if (f != null && t != null && f < t) {
            // Extend "To" to the end of its minute so the selected minute
            // is included.
            range = GrafanaRange((f).toString(), (t + 59_999).toString())
        }
    }

    Column(
        Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                dashboard.label,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(top = 8.dp).weight(1f),
            )
            if (dashboard.ranged) {
                SelectField(
                    label = "Time range",
                    value = choice,
                    options = choices.map { SelectOption(it.key, it.label) } +
                        SelectOption("custom", "Custom"),
                    onSelect = {
                        choice = it
                        if (it != "custom") {
                            // A key with no matching preset sets range to null, which again
                            // triggers the fallback passed to BoardView.
                            range = choices.firstOrNull { c -> c.key == it }?.range
                        } else {
                            // Seed the pickers from the current range,
                            // falling back to the last 14 days.
                            val now = nowMillis()
                            val cur = range
                            // Both bounds are resolved against the same now, so relative bounds
                            // stay consistent. If range is null, both fall back below.
                            val from = cur?.let { resolveRange(it.from, now) }
                            val to = cur?.let { resolveRange(it.to, now) }
                            // The default window is 14 × 86,400,000 = 1,209,600,000 ms before now.
                            // Choosing Custom only seeds the text and leaves range unchanged until
                            // Apply.
                            customFrom = toLocalInput(from ?: (now - 14 * 24 * 60 * 60 * 1000L))
                            customTo = toLocalInput(to ?: now)
                        }
                    },
                    modifier = Modifier.width(220.dp),
                )
            }
            if (dashboard.ranged && choice == "custom") {
                val f = fromLocalInput(customFrom)
                val t = fromLocalInput(customTo)
                // Validity is recomputed from the raw text on every recomposition. The same rule
                // gates apply, so the button state and apply always agree.
                val invalid = f == null || t == null || f >= t
                val invalidMsg = if (f == null || t == null) "Enter both dates." else "From must be before To."
                // The From field shows an error only for wrong ordering. Missing dates appear only
                // as a note, and " " keeps the note line's height when the input is valid.
                DateField(
                    label = "From",
                    value = customFrom,
                    onValue = { customFrom = it },
                    kind = DateKind.DATETIME,
                    modifier = Modifier.width(210.dp),
                    error = if (invalid && f != null && t != null) invalidMsg else null,
                    note = if (invalid) invalidMsg else " ",
                    role = ShortcutRole.BUTTON,
                )
                DateField(
                    label = "To",
                    value = customTo,
                    onValue = { customTo = it },
                    kind = DateKind.DATETIME,
                    modifier = Modifier.width(210.dp),
                    role = ShortcutRole.BUTTON,
                )
                Button(
                    onClick = { apply() },
                    modifier = Modifier.shortcut(apply, enabled = !invalid),
                    enabled = !invalid,
                ) { Text("Apply") }
            }
            // Refreshing only bumps the counter passed as generation. The range stays as it is.
            val refresh: () -> Unit = { refreshKey++ }
            TextButton(onClick = refresh, modifier = Modifier.shortcut(refresh)) { Text("↻ Refresh") }
        }
        BoardView(
            screen = dashboard.name,
            range = if (dashboard.ranged) {
                // With no selected range, the dashboard's own from/to are used, or now-1y to now
                // when those are absent.
                range ?: GrafanaRange(dashboard.from ?: "now-1y", dashboard.to ?: "now")
            } else {
                // Unranged dashboards always receive a fixed now-to-now range.
                GrafanaRange("now", "now")
            },
            generation = refreshKey,
            modifier = Modifier.fillMaxWidth().weight(1f),
            ranged = dashboard.ranged,
        )
    }
}
