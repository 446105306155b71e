package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.LocalAppTheme

/** Grouped nav: each group heading, then its docs as selectable rows. */
@Composable
private fun Nav(
    set: LegalSet,
    current: LegalDocId?,
    onOpen: (LegalDocId) -> Unit,
    modifier: Modifier,
) {
    val t = LocalAppTheme.current.tokens
    // The 4 dp spacing adds to each heading's 12 dp top padding, giving a 16 dp gap above every
    // group.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Legal", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
        set.groups.forEach { group ->
            Text(
                group.uppercase(), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                color = t.textSecondary,
                modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
            )
            // The heading above is drawn even when a group has no docs.
            set.inGroup(group).forEach { doc ->
                val selected = doc.id == current
                // A null current highlights no row. Padding comes after background and clickable,
                // so the tint and the click target both include the 10/6 dp inset. Unselected rows
                // use a fully transparent color rather than no background.
                Text(
                    doc.title,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (selected) t.primaryLight else t.textPrimary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            if (selected) t.primary.copy(alpha = 0.14f) else t.bgDefault.copy(alpha = 0f),
                            RoundedCornerShape(8.dp),
                        )
                        .clickable(role = Role.Button) { onOpen(doc.id) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
    }
}
