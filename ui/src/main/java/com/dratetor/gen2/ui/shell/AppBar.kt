package com.dratetor.gen2.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.common.MENU_ROW
import com.dratetor.gen2.ui.common.Tooltip
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.menu.ShellIcons
import com.dratetor.gen2.ui.platform.CoversPage
import com.dratetor.gen2.ui.theme.LocalAppTheme

/**
 * The app bar, drawn from the active theme's chrome: burger (collapse/expand the menu), Home,
 * then an optional stock take banner, the tenant name and the account menu.
 */
@Composable
fun AppBar(
    session: Session?,
    phone: Boolean,
    menuShown: Boolean,
    onBurger: () -> Unit,
    onHome: () -> Unit,
    stockTake: StockTakeProgress?,
    onCountSheet: (() -> Unit)?,
    unread: Int,
    account: AccountActions,
) {
    val chrome = LocalAppTheme.current.chrome
    // Everything inside the bar (icons, labels, text buttons) reads this, not the page's colour.
    CompositionLocalProvider(LocalContentColor provides chrome.onAppBar) {
        Box(Modifier.fillMaxWidth().background(chrome.appBar)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .padding(horizontal = if (phone) 4.dp else 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(if (phone) 4.dp else 8.dp),
            ) {
                IconButton(onClick = onBurger) {
                    Icon(
                        ShellIcons.burger,
                        contentDescription = if (menuShown) "Collapse menu" else "Expand menu",
                    )
                }
                Tooltip("Home") {
                    IconButton(onClick = onHome) { Icon(ShellIcons.home, contentDescription = "Home") }
                }

                Spacer(Modifier.weight(1f))

                if (stockTake != null) StockTakeBanner(stockTake, phone, onCountSheet)

                // Which tenant this session is working in; a blank name falls back to the code.
                session?.tenantCode?.let { code ->
                    val name = session.tenantName?.takeIf { it.isNotBlank() } ?: code
                    TenantName(name, several = session.tenantCodes.size > 1, phone = phone)
                }

                AccountMenu(
                    name = session?.displayName?.takeIf { it.isNotBlank() }
                        ?: session?.username
                        ?: "Account",
                    unread = unread,
                    actions = account,
                )
            }
            // Optional line along the bar's bottom edge; theme 6 draws it thicker.
            chrome.appBarLine?.let { line ->
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(if (LocalAppTheme.current.id == 6) 2.dp else 1.dp)
                        .background(line),
                )
            }
        }
    }
}

/** The tenant name, with a tooltip saying what it is. With several tenant codes the tooltip says
 *  the session is fixed to this one. */
@Composable
private fun TenantName(name: String, several: Boolean, phone: Boolean) {
    val hint = if (several) {
        "Your session is fixed to this tenant. Sign out and back in to work in another."
    } else {
        "The tenant this session is working in."
    }
    Tooltip(hint) {
        Text(
            name,
            modifier = Modifier
                // Long names are ellipsized rather than crowding the bar.
                .widthIn(max = if (phone) 120.dp else 260.dp)
                .semantics { contentDescription = "$name. $hint" },
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Up to two upper-case initials for the avatar, taken from the part of [name] before any '@':
 *  the first letter or digit of the first and last words, or "?" when there is none. */
internal fun initials(name: String): String {
    val letters = name.substringBefore('@')
        .split(Regex("[\\s._-]+"))
        .mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() } }
    return when (letters.size) {
        0 -> "?"
        1 -> letters.first().uppercase()
        else -> letters.first().uppercase() + letters.last().uppercase()
    }
}

/** A chip saying a stock take is in progress, with its progress while counting. The tooltip
 *  explains it; when [onOpen] is given the chip opens the count sheet. */
@Composable
private fun StockTakeBanner(progress: StockTakeProgress, phone: Boolean, onOpen: (() -> Unit)?) {
    val theme = LocalAppTheme.current
    // Themes 4 and 6 paint the chip from the bar chrome; the others use the warning token.
    val repainted = theme.id == 4 || theme.id == 6
    val fill = if (repainted) theme.chrome.barChip else theme.tokens.warning
    val counting = progress.status == "COUNTING"
    val kind = if (progress.mode == "ROLLING") "Rolling stock take" else "Stock take"
    val state = if (counting) "${progress.counted} of ${progress.total} counted" else "counting ended, being reconciled"
    val hint = "$kind ${progress.code} is in progress: $state. Sales and receipts go on as normal." +
        if (onOpen != null && counting) " Open the count sheet." else ""
    val label = if (phone) "Stock take" else "$kind ${progress.code} \u00b7 " +
        if (counting) "${progress.counted}/${progress.total} counted" else "reconciling"

    Tooltip(hint) {
        Box(
            Modifier
                .height(32.dp)
                .widthIn(max = if (phone) 140.dp else 360.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(fill)
                .then(if (onOpen != null) Modifier.clickable(role = Role.Button, onClick = onOpen) else Modifier)
                .padding(horizontal = 12.dp)
                .semantics { contentDescription = hint },
            contentAlignment = Alignment.Center,
        ) {
            // Dark text on a light fill, white otherwise.
            val onFill = when {
                repainted -> theme.chrome.onBarChip
                fill.luminance() > 0.5f -> Color(0xDE000000)
                else -> Color.White
            }
            Text(
                label,
                color = onFill,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp),
            )
        }
    }
}

/** The account button (initials with an unread or update badge) and its menu of account actions.
 *  Every item goes through [run], which closes the menu before acting. */
@Composable
private fun AccountMenu(name: String, unread: Int, actions: AccountActions) {
    var open by remember { mutableStateOf(false) }
    val run: (() -> Unit) -> Unit = { action ->
        open = false
        action()
    }
    val updateVersion = actions.updateVersion

    val label = (if (unread > 0) {
        "$name, $unread unread message${if (unread == 1) "" else "s"}"
    } else {
        name
    }) + if (updateVersion != null) ", update available" else ""
    Box(contentAlignment = Alignment.TopStart) {
        Tooltip(name) {
            IconButton(onClick = { open = true }, modifier = Modifier.semantics { contentDescription = label }) {
                BadgedBox(
                    badge = {
                        when {
                            unread > 0 -> Badge(containerColor = LocalAppTheme.current.tokens.error) {
                                Text(if (unread > 99) "99+" else unread.toString())
                            }
                            // An available update shows a plain dot rather than a count.
                            updateVersion != null -> {
                                Badge(containerColor = LocalAppTheme.current.tokens.warning)
                            }
                        }
                    },
                ) {
                    // Initials in a circle stand in for the avatar.
                    Box(
                        Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(LocalContentColor.current.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            initials(name),
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        AppMenu(expanded = open, onDismissRequest = { open = false }) {
            CoversPage()
            Text(
                name,
                modifier = Modifier.widthIn(max = 280.dp).padding(horizontal = 12.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            HorizontalDivider()
            ShortcutLayer {
                Column(Modifier.width(IntrinsicSize.Max)) {
                    val messages = if (unread > 0) "Messages ($unread new)" else "Messages"
                    MenuEntry(messages, true) { run(actions.onMessages) }
                    actions.onFeedback?.let { MenuEntry("Feedback", true) { run(it) } }
                    MenuEntry("Sign-in security", true) { run(actions.onSecurity) }
                    MenuEntry("Connected AI apps", true) { run(actions.onConnectedApps) }
                    if (updateVersion != null) MenuEntry("Update to $updateVersion", true) { run(actions.onUpdate) }
                    // Lock and Sign out get no keyboard shortcut.
                    MenuEntry("Lock", false) { run(actions.onLock) }
                    MenuEntry("Sign out", false) { run(actions.onSignOut) }
                }
            }
        }
    }
}

@Composable
private fun MenuEntry(label: String, keyed: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label) },
        onClick = onClick,
        // Rows are capped at MENU_ROW; keyed entries also answer to a shortcut.
        modifier = Modifier.heightIn(max = MENU_ROW).then(if (keyed) Modifier.shortcut(onClick) else Modifier),
    )
}
