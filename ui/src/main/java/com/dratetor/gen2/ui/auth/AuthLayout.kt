package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dratetor.gen2.ui.lock.Lights
import com.dratetor.gen2.ui.platform.openHomePage
import com.dratetor.gen2.ui.platform.openWindow
import com.dratetor.gen2.ui.legal.LegalLibrary
import com.dratetor.gen2.ui.serverSetting
import com.dratetor.gen2.ui.serverUrl
import com.dratetor.gen2.ui.theme.LocalAppTheme

import io.ktor.http.encodeURLParameter

import java.util.concurrent.CancellationException

import org.koin.compose.koinInject

/** Generic failure message shown by the auth screens. */
const val SOMETHING_WENT_WRONG = "Something went wrong. Try again."

/** Translucent fill of the auth card. */
private val Panel = Color(0xE6151D2E)

/**
 * Shared shell for the unauthenticated screens: the background, brand wordmark and centred card.
 *
 * Layout on the card:
 *  - A feedback alert block (error OR notice) sits *between* the subtitle and the form, with
 *   24 dp above it. The alert is an [AuthAlert] (dot + translucent accent fill).
 *  - The [footer] slot is laid out in a centred row below the card.
 *  - The questions row sits below that, uses 14 sp text, and the contact email is a
 *   [RouteLink] that opens a `mailto:`.
 */
@Composable
fun AuthLayout(
    title: String,
    subtitle: String? = null,
    error: String? = null,
    notice: String? = null,
    footer: @Composable (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val tokens = LocalAppTheme.current.tokens
    Box(Modifier.fillMaxSize().background(tokens.bgDefault)) {
        Lights()
        // Wrapping the whole page lets users select and copy any text, such as an error message or
        // the support address.
        SelectionContainer {
        // Scrollable so long screens still fit; the scroll position resets to the top
        // whenever the title changes, i.e. on a new screen.
        val scroll = remember(title) { ScrollState(0) }
        // The 24 dp spacing applies between the wordmark, the card, the footer row and the support
        // row.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = 16.dp, vertical = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Tap for the home page, long-press for the server chooser (which opens only
            // on the build that offers it).
            val server = remember { serverSetting()?.takeIf { it.offered } }
            var choosingServer by remember { mutableStateOf(false) }
            // When the server setting isn't offered, `onLongClick` is null, so the wordmark has no
            // long-press action and only opens the home page.
            AppWordmark(
                Modifier.combinedClickable(
                    onClickLabel = "Open the home page",
                    role = Role.Button,
                    onClick = { openHomePage(serverUrl("")) },
                    onLongClick = server?.let { { choosingServer = true } },
                ),
            )
            // Both conditions are needed. `choosingServer` only becomes true via the long-press,
            // but the null check also lets `server` be passed as non-null.
            if (choosingServer && server != null) {
                ServerSettingDialog(server) { choosingServer = false }
            }
            // The card caps at 480 dp wide and fills narrower screens, inside the page's 16 dp
            // side padding.
            Surface(
                Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = Panel,
                contentColor = tokens.textPrimary,
                tonalElevation = 0.dp,
                shadowElevation = 12.dp,
                border = BorderStroke(1.dp, tokens.divider),
            ) {
                Column(
                    Modifier.padding(horizontal = 28.dp, vertical = 30.dp),
                ) {
                    Text(
                        title,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.semantics { heading() },
                    )
                    // Without a subtitle, the alert's or form's 24 dp top padding sits directly
                    // under the title.
                    subtitle?.let {
                        Text(
                            it,
                            color = tokens.textSecondary,
                            fontSize = 15.sp,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                    // Feedback alert between subtitle and form, 24 dp above it.
                    when {
                        // Error takes precedence. When both `error` and `notice` are set, only the
                        // error is shown, so the card never stacks two alerts.
                        error != null -> AuthAlert(error, AlertTone.ERROR, Modifier.padding(top = 24.dp))
                        notice != null -> AuthAlert(notice, AlertTone.INFO, Modifier.padding(top = 24.dp))
                        else -> Unit
                    }
                    // Form, 24 dp below the title block (or the alert).
                    Column(
                        Modifier.padding(top = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Children of `content` are stacked 16 dp apart and aligned to the start
                        // edge.
                        content()
                    }
                }
            }
            footer?.let {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    // Footer items go in a FlowRow so they wrap onto further centred lines on
                    // narrow screens, 6 dp apart.
                    it()
                }
            }
            // Support escape hatch: the contact address comes from the library (null until it
            // loads), so the row simply appears a beat later rather than flashing a guess.
            val support = rememberContactEmail()
            // While the address is null, the whole "Questions?" row is omitted rather than shown
            // with a placeholder.
            support?.let {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                ) {
                    Text("Questions?", color = tokens.textSecondary, fontSize = 14.sp)
                    // `QUESTION_SUBJECT` is already URL-encoded, so it is appended to the link as
                    // is.
                    RouteLink(it, fontSize = 14, onClick = {
                        openWindow("mailto:$it?subject=$QUESTION_SUBJECT")
                    })
                }
            }
        }
        }
    }
}

/**
 * Coloured inline alert box for errors and notices. The tone picks the accent colour used for
 * the translucent fill and the dot.
 */
@Composable
fun AuthAlert(text: String, tone: AlertTone, modifier: Modifier = Modifier) {
    val tokens = LocalAppTheme.current.tokens
    // Saturated accent token: used as the dot colour and at low alpha as the fill background.
    val accent = when (tone) {
        AlertTone.ERROR   -> tokens.error
        AlertTone.INFO    -> tokens.info
        AlertTone.SUCCESS -> tokens.success
    }
    // A translucent fill lets the background read through; the text stays textPrimary.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            // Announce the message politely to accessibility services.
            .semantics { liveRegion = LiveRegionMode.Polite },
        shape = RoundedCornerShape(tokens.radius.dp),
        color = accent.copy(alpha = 0.14f),
        contentColor = tokens.textPrimary,
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Dot marker: a small filled circle in the accent colour.
            // `top = 6.dp` aligns it with the first line of text when the message wraps.
            Box(
                Modifier
                    .padding(top = 6.dp)
                    .size(8.dp)
                    .background(accent, RoundedCornerShape(4.dp)),
            )
            // This is the 12 dp gap between the dot and the message text.
            Spacer(Modifier.width(12.dp))
            Text(text, fontSize = 15.sp)
        }
    }
}

/** Inline text button in the theme's primary-light colour. */
@Composable
fun RouteLink(text: String, fontSize: Int = 15, onClick: () -> Unit) {
    Text(
        text,
        color = LocalAppTheme.current.tokens.primaryLight,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick),
    )
}

/** Neutral footer text for the cross-link row. */
@Composable
fun FooterText(text: String) {
    Text(
        text,
        color = LocalAppTheme.current.tokens.textSecondary,
        fontSize = 15.sp,
    )
}

/** URL-encoded subject prefilled into the support email. */
private val QUESTION_SUBJECT = "Question about TickTalk".encodeURLParameter()

/** The support contact address from the legal library. Null while loading, on failure, or
 *  when it has no '@', so the row simply doesn't appear until there's an address
 *  to put in `mailto:`. */
@Composable
fun rememberContactEmail(): String? {
    val legal = koinInject<LegalLibrary>()
    // Keyed on `legal`, so a different library instance starts again from null and shows no row
    // until its own load finishes.
    var email by remember(legal) { mutableStateOf<String?>(null) }
    LaunchedEffect(legal) {
        email = try {
            // The address is trimmed and must contain '@'. A blank or malformed address becomes
            // null, so the support row stays hidden instead of building a broken `mailto:`.
            legal.load().email.trim().takeIf { it.contains('@') }
        } catch (cancellation: CancellationException) {
            // Cancellation must propagate. Without this rethrow, the `Exception` catch below would
            // swallow the cancellation that happens when `legal` changes or the screen leaves
            // composition.
            throw cancellation
        } catch (throwable: Exception) {
            null
        }
    }
    return email
}

/**
 * The "TickTalk" wordmark at the top of every auth screen, kept on a single line.
 * [fontSize] defaults to 24 sp.
 */
@Composable
fun AppWordmark(
    modifier: Modifier = Modifier,
    fontSize: Int = 24,
) {
    val tokens = LocalAppTheme.current.tokens
    // With no wrapping and a single line, a very narrow width truncates the wordmark with an
    // ellipsis instead of pushing it onto a second line.
    Text(
        "TickTalk",
        modifier = modifier,
        color = tokens.textPrimary,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.ExtraBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
    )
}

/** A [Submission] bound to this composition's coroutine scope. */
@Composable
fun rememberSubmission(): Submission {
    val scope = rememberCoroutineScope()
    // Keyed on the scope, which stays the same while this call is in composition. Work launched
    // through the Submission is cancelled when the screen leaves composition, because that scope
    // is cancelled then.
    return remember(scope) { Submission(scope) }
}
