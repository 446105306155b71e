/*
 * Draws a full-screen lock page that collects state from LockViewModel, blocks touches from
 * reaching the content below, and shows either an unlock form or, once a sign-in error is set, a
 * notice with a restart button. The password field, Unlock button, biometric button and sign-out
 * links all call the view model, which owns the password, busy, error and leaving flags that the
 * form reads back. A countdown recomputes time left from SessionClock every second and calls
 * expireNow when it reaches zero. Animated background lights and the Card panel are public helpers
 * shared with other screens.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.auth.AppWordmark
import com.dratetor.gen2.ui.auth.PasswordField
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.menu.ShellIcons
import com.dratetor.gen2.ui.platform.CoversPage
import com.dratetor.gen2.ui.theme.LocalAppTheme
import kotlinx.coroutines.delay
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun LockPage(
  session: Session,
  viewModel: LockViewModel = koinViewModel(),
) {
  val uiState by viewModel.uiState.collectAsStateWithLifecycle()
  val theme = LocalAppTheme.current
  // A blank display name counts as missing, so displayName "  " with username "ann" gives "ann";
  // "You" is used only when both are absent.
  val who = session.displayName?.takeIf { it.isNotBlank() } ?: session.username ?: "You"
  // Can be null when tenantCode is null, and UnlockForm then leaves out the " to ..." clause.
  val place = session.tenantName?.takeIf { it.isNotBlank() } ?: session.tenantCode
  CoversPage()
  ShortcutLayer(modifier = Modifier.fillMaxSize()) {
    Box(
      Modifier
        .fillMaxSize()
        .background(theme.tokens.bgDefault)
        // Swallows touches so they don't reach the screen underneath.
        .pointerInput(Unit) {
          // The loop never exits by itself; it ends only when the pointerInput coroutine is
          // cancelled as the box leaves composition.
          awaitPointerEventScope {
            while (true) {
              awaitPointerEvent().changes.forEach { it.consume() }
            }
          }
        },
    ) {
      Lights()
      Column(
        Modifier
          .fillMaxSize()
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 16.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        AppWordmark()
        Card(Modifier.widthIn(max = 520.dp).fillMaxWidth()) {
          FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            itemVerticalAlignment = Alignment.CenterVertically,
          ) {
            Row(
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
              Icon(
                ShellIcons.lock,
                null,
                Modifier.size(26.dp),
                tint = theme.tokens.primaryLight,
              )
              Text("Locked", Modifier.semantics { heading() }, fontSize = 25.sp, fontWeight = FontWeight.Bold)
            }
            // The countdown exists only while no sign-in error is set, so after an error it stops
            // ticking and cannot call expireNow again.
            if (uiState.signInError == null) Countdown(viewModel::expireNow)
          }
          // A non-null signInError replaces the whole unlock form with the message and a restart
          // action.
          val ended = uiState.signInError
          if (ended != null) {
            Notice(ended)
            Button(viewModel::restart, Modifier.padding(top = 16.dp)) {
              Text("Start again")
            }
          } else {
            UnlockForm(who, place, session.email, uiState, viewModel)
          }
        }
        // "anyone" is the key used when the session has no pid.
        NodeGames(gameStore(session.pid ?: "anyone"), Modifier.widthIn(max = 760.dp).fillMaxWidth())
      }
    }
  }
}

@Composable
private fun UnlockForm(
  who: String,
  where: String?,
  email: String?,
  state: LockUiState,
  viewModel: LockViewModel,
) {
  val theme = LocalAppTheme.current
  val focus = remember { FocusRequester() }
  LaunchedEffect(Unit) {
    // The short delay gives the field time to attach its requester, and runCatching keeps a failed
    // focus request from crashing the page.
    delay(50)
    runCatching { focus.requestFocus() }
  }
  // With where null, let yields null and orEmpty gives "", so the text reads "ann is signed in.
  // ..."; with where "North" it reads "ann is signed in to North. ...".
  Text(
    "$who is signed in${where?.let { " to $it" }.orEmpty()}. Enter your password to carry on where you left off.",
    Modifier.padding(top = 8.dp, bottom = 18.dp),
    color = theme.tokens.textSecondary,
  )
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // The keyboard Done action calls the same unlock as the button, and the field is disabled
    // while a request is busy.
    PasswordField(
      state.password,
      viewModel::onPassword,
      Modifier.weight(1f).focusRequester(focus),
      label = { Text("Password") },
      enabled = !state.busy,
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
      keyboardActions = KeyboardActionHandler { viewModel.unlock() },
    )
    // Disabled while busy or while the password is empty.
    Button(viewModel::unlock, enabled = !state.busy && state.password.isNotEmpty()) {
      Text("Unlock")
    }
  }
  // Visibility is decided on each recomposition from the email, which may be null.
  if (viewModel.biometricFor(email)) {
    OutlinedButton(
      viewModel::unlockWithBiometric,
      Modifier.padding(top = 12.dp),
      enabled = !state.busy,
    ) {
      Text(viewModel.biometricWords.unlock)
    }
  }
  state.error?.let { Notice(it) }
  // The first tap on the link only sets leaving, and sign-out needs a second tap in this confirm
  // row; Stay locked is the other exit.
  if (state.leaving) {
    FlowRow(
      Modifier.padding(top = 16.dp),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalArrangement = Arrangement.Center,
    ) {
      Text(
        "Signing out loses anything unsaved on the screen underneath.",
        Modifier.align(Alignment.CenterVertically),
        color = theme.tokens.textSecondary,
        fontSize = 14.sp,
      )
      TextButton(viewModel::signOut) { Text("Sign out", color = theme.tokens.error) }
      TextButton(viewModel::stay) { Text("Stay locked") }
    }
  } else {
    Text(
      "Not you? Sign out",
      Modifier.padding(top = 16.dp).clickable(onClick = viewModel::leave),
      color = theme.tokens.textSecondary,
      fontSize = 14.sp,
      textDecoration = TextDecoration.Underline,
    )
  }
}

@Composable
private fun Countdown(onExpired: () -> Unit) {
  val theme = LocalAppTheme.current
  // Refreshed by the loop below every second, which makes the text recompose and left be
  // recalculated.
  var now by remember { mutableLongStateOf(nowMillis()) }
  LaunchedEffect(Unit) {
    while (true) {
      delay(1000)
      now = nowMillis()
    }
  }
  // expiresAt is read on every recomposition, so a changed expiry shows up within about a second.
  val left = SessionClock.expiresAt() - now
  // Keyed on the boolean, the effect restarts only when left crosses zero, so onExpired fires once
  // per crossing rather than every tick. If the session is already expired on first composition,
  // it fires at once.
  LaunchedEffect(left <= 0) { if (left <= 0L) onExpired() }
  Text(
    buildAnnotatedString {
      append("Session expires in ")
      withStyle(
        SpanStyle(
          if (left < LOW_MS) theme.tokens.warning else theme.tokens.textPrimary,
          fontWeight = FontWeight.SemiBold,
        ),
      ) {
        append(SessionClock.formatLeft(left))
      }
    },
    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    color = theme.tokens.textSecondary,
    fontSize = 14.sp,
  )
}

@Composable
private fun Notice(text: String) {
  val theme = LocalAppTheme.current
  Surface(
    Modifier.fillMaxWidth().padding(top = 16.dp),
    shape = RoundedCornerShape(theme.tokens.radius.dp),
    color = theme.tokens.error.copy(alpha = 0.12f),
    contentColor = theme.tokens.textPrimary,
  ) {
    Row(
      Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // An 8 dp box with 4 dp corners is a round dot, and the 6 dp top padding lines it up with
      // the first text line.
      Box(Modifier.padding(top = 6.dp).size(8.dp).background(theme.tokens.error, RoundedCornerShape(4.dp)))
      Spacer(Modifier.width(12.dp))
      Text(text)
    }
  }
}

/** A rounded, bordered panel that stacks its content in a padded column. */
@Composable
fun Card(
  modifier: Modifier = Modifier,
  padding: Modifier = Modifier.padding(horizontal = 30.dp, vertical = 28.dp),
  content: @Composable () -> Unit,
) {
  val theme = LocalAppTheme.current
  Surface(
    modifier = modifier,
    shape = RoundedCornerShape(20.dp),
    color = Panel,
    contentColor = theme.tokens.textPrimary,
    border = BorderStroke(1.dp, theme.tokens.divider),
    shadowElevation = 12.dp,
  ) {
    // The padding modifier replaces the default entirely, so a caller who passes one must set all
    // the spacing it wants.
    Column(
      padding,
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      content()
    }
  }
}

/**
 * The alpha byte E6 leaves the panel slightly see-through over the lights.
 */
private val Panel = Color(0xE6151D2E)

@Composable
fun Lights() {
  // All three floats share one transition. Each runs linearly from 0 to 1 and back over 22, 27 and
  // 31 seconds, and b and c start 9 and 17 seconds late, so the blobs drift out of step.
  val transition = rememberInfiniteTransition()
  val a by transition.animateFloat(
    0f,
    1f,
    infiniteRepeatable(tween(22_000, easing = LinearEasing), RepeatMode.Reverse),
  )
  val b by transition.animateFloat(
    0f,
    1f,
    infiniteRepeatable(tween(27_000, easing = LinearEasing), RepeatMode.Reverse, StartOffset(9_000)),
  )
  val c by transition.animateFloat(
    0f,
    1f,
    infiniteRepeatable(tween(31_000, easing = LinearEasing), RepeatMode.Reverse, StartOffset(17_000)),
  )
  Canvas(Modifier.fillMaxSize()) {
    val d = density
    // Coordinates and diameter are in dp and are turned into pixels with the canvas density.
    fun blob(x: Float, y: Float, diameter: Float, color: Color, t: Float) {
      // This smoothstep, 3t²−2t³, eases the linear input at both ends: t 0.25 gives 0.15625 and t
      // 0.5 gives 0.5.
      val s = t * t * (3 - 2 * t)
      // At s 1 the blob is 10% larger and has moved 48 dp right and 36 dp down from its start.
      val size = diameter * d * (1f + s * 0.1f)
      val left = x * d + (s * 48f * d)
      val top = y * d + (s * 36f * d)
      val center = Offset(left + size / 2, top + size / 2)
      drawCircle(
        Brush.radialGradient(listOf(color, Color.Transparent), center, radius = size / 2 * 0.65f / 0.65f),
        radius = size / 2,
        center = center,
      )
    }
    // Sits 200 dp left of and 240 dp above the top-left corner, so only part of it shows.
    blob(-200f, -240f, 640f, Color(0x4D6366F1), a)
    // Its x is width minus 360 dp, so the 600 dp blob hangs 240 dp past the right edge, and its
    // top starts at 20% of the height.
    blob(size.width / d - 600f + 240f, size.height / d * 0.2f, 600f, Color(0x33D946EF), b)
    // Its top is height minus 260 dp, so half of the 520 dp blob lies below the bottom edge.
    blob(size.width / d * 0.2f, size.height / d - 520f + 260f, 520f, Color(0x2406B6D4), c)
  }
}

/**
 * Five minutes in milliseconds, the point below which the countdown turns the warning colour.
 */
private const val LOW_MS = 300_000L
