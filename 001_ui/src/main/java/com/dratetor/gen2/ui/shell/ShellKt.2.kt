package com.dratetor.gen2.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.menu.Landing
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.menu.OfferedMenu
import com.dratetor.gen2.ui.nav.Navigator

/**
 * The group's landing page, and an explanation instead of one when the account has no screens
 * at all in the tenant.
 */
@Composable
private fun LandingPage(
    offered: OfferedMenu,
    group: String,
    navigator: Navigator,
) {
    // When the account has no screens at all, only the explanation is shown, so Landing is never
    // composed for an empty menu.
    if (offered.nothing) {
        // This lets typography and colorScheme resolve against the current theme.
        with(MaterialTheme) {
            Column(
                modifier = Modifier.padding(24.dp).widthIn(max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(text = "No screens yet", style = typography.headlineSmall)
                Text(
                    text = "Your account has not been given any screens in this tenant. " +
                        "A master user of the tenant can grant them to you.",
                    color = colorScheme.onSurfaceVariant,
                )
            }
        }
        // Returning here keeps the explanation from being followed by the Landing below.
        return
    }

    // Items are opened by their grantId rather than their label, and choosing another group goes
    // back through the navigator's landing route.
    Landing(
        groups = offered.landingGroups(),
        group = group,
        onSelectGroup = navigator::openLanding,
        onItem = { item -> navigator.openGrantId(item.grantId) },
    )
}

/**
 * A screen that is offered but not available here yet: its name, and a note that it is not
 * available.
 */
@Composable
private fun NotHereYet(screen: MenuScreen) {
    with(MaterialTheme) {
        Column(
            modifier = Modifier.padding(24.dp).widthIn(max = 640.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(text = screen.menuLabel, style = typography.headlineSmall)
            Text("This screen is not available here yet.")
        }
    }
}
