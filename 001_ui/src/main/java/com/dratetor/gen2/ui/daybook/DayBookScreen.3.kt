package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.menu.lucide

private val ChevronRight: ImageVector = lucide("chevron-right") {
    polyline("m9 18 6-6-6-6", strokeWidth = 2f)
}

private val ChevronDown: ImageVector = lucide("chevron-down") {
    polyline("m6 9 6 6 6-6", strokeWidth = 2f)
}

// Header of a day-book group; when folded is non-null the header toggles the group on click.
@Composable
private fun GroupHeading(
    group: DayBookGroup,
    folded: Boolean?,
    onToggle: () -> Unit,
) {
    // A null folded means the group can't be folded: the row gets no click handler and no chevron.
    // The click label names the action a tap will take, "Show" while folded and "Hide" while open.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, bottom = 4.dp)
            .then(
                if (folded != null) Modifier.clickable(
                    onClickLabel = if (folded) "Show ${group.label}" else "Hide ${group.label}",
                    onClick = onToggle,
                ) else Modifier,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (folded != null) {
            // The icon has no content description because the row's click label already states the
            // fold action. The chevron points right when folded and down when open.
            Icon(
                imageVector = if (folded) ChevronRight else ChevronDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.width(4.dp))
        }
        Column {
            Text(
                text = "${group.label.uppercase()} (${group.count})",
                style = MaterialTheme.typography.labelLarge,
                color = if (group.cancelled) {
                    // Cancelled groups get the muted colour instead of the primary one.
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.primary
                },
            )
            // An empty note adds no line, so the header stays one row tall.
            if (group.note.isNotEmpty()) {
                Text(
                    text = group.note,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
