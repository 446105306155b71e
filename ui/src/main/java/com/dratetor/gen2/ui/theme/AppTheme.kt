/*
 * Builds the app's Material 3 theme from a theme spec picked by id. AppTheme looks up the spec and
 * derives a color scheme, shapes and typography from its tokens. It installs them in MaterialTheme
 * and publishes the spec itself through LocalAppTheme. Screens read the spec via LocalAppTheme,
 * localAppTheme or LocalThemeTokens, and ThemedPage paints the spec's page background and radial
 * lights behind its content. Code outside an AppTheme sees the spec for id 1.
 */
package com.dratetor.gen2.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.resources.Res
import com.dratetor.gen2.ui.resources.dm_sans
import com.dratetor.gen2.ui.resources.jetbrains_mono
import com.dratetor.gen2.ui.resources.nunito
import com.dratetor.gen2.ui.resources.plus_jakarta_sans
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.FontResource
import kotlin.math.hypot
import kotlin.math.max

/**
 * A static local: providing a new spec recomposes the whole subtree under the provider, not just
 * its readers. With no provider it falls back to themeSpec(1).
 */
val LocalAppTheme = staticCompositionLocalOf { themeSpec(1) }

/** The name some screens read [LocalAppTheme] under. */
@get:JvmName("localAppTheme")
val localAppTheme = LocalAppTheme

/** The tokens of the theme in force: `LocalThemeTokens.current` is `LocalAppTheme.current.tokens`. */
object LocalThemeTokens {
    val current: ThemeTokens
        @Composable @ReadOnlyComposable get() = LocalAppTheme.current.tokens
}

@Composable
fun AppTheme(themeId: Int?, content: @Composable () -> Unit) {
    // The spec is rebuilt only when themeId changes. A null id is passed straight through to
    // themeSpec.
    val spec = remember(themeId) { themeSpec(themeId) }
    // This is not wrapped in remember because fontFamily is composable. Typography below is keyed
    // on the result, so it is rebuilt only when the family compares unequal to the previous one.
    val family = fontFamily(spec.tokens.font)
    val scheme = remember(spec) { colorScheme(spec.id, spec.tokens) }
    val shapes = remember(spec) { shapes(spec.id, spec.tokens.radius) }
    val typography = remember(family) { typography(family) }
    MaterialTheme(
        colorScheme = scheme,
        shapes = shapes,
        typography = typography,
    ) {
        // The spec is provided inside MaterialTheme, so content can read both the Material values
        // and the raw tokens.
        CompositionLocalProvider(LocalAppTheme provides spec, content = content)
    }
}

@Composable
fun ThemedPage(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val spec = LocalAppTheme.current
    val drawLights: DrawScope.() -> Unit =
        remember(spec) {
            fun DrawScope.() {
                // Lights are drawn in list order, so a later light paints over an earlier one.
                for (light in spec.chrome.lights) {
                    // light.x and light.y are fractions of the page size. For example, x = 0.25 on
                    // a 400-wide page puts the center at 100.
                    val center = Offset(size.width * light.x, size.height * light.y)
                    // Reach is the distance from the center to the farthest corner, so a stop of 1
                    // fades to transparent exactly there. On a 400x800 page with the center at
                    // (100, 0), reach is hypot(300, 800) ≈ 854. A stop of 0.5 then gives a radius
                    // of about 427.
                    val reach =
                        hypot(
                            max(center.x, size.width - center.x).toDouble(),
                            max(center.y, size.height - center.y).toDouble(),
                        ).toFloat()
                    drawRect(
                        Brush.radialGradient(
                            listOf(light.color, Color.Transparent),
                            center,
                            reach * light.stop,
                        ),
                    )
                }
            }
        }
    // The background is drawn first and the lights on top of it, both behind content.
    Box(
        modifier.background(spec.tokens.bgDefault).drawBehind(drawLights),
        content = content,
    )
}

/**
 * Luminance above 0.5 counts as a light background and gets translucent black text; anything else
 * gets white.
 */
private fun readableOn(background: Color): Color =
    if (background.luminance() > 0.5f) Color(0xDE000000) else Color.White

private fun colorScheme(
    id: Int,
    t: ThemeTokens,
): ColorScheme {
    // Starting from Material's defaults keeps every role not overridden below at its stock value.
    val base = if (t.dark) darkColorScheme() else lightColorScheme()
    // Primary is tinted at 16% in dark themes and 12% in light ones. Compositing it over paper
    // gives an opaque color.
    val selected = t.primary.copy(alpha = if (t.dark) .16f else .12f).compositeOver(t.bgPaper)
    // Used at 6% for surfaceVariant and 8% for surfaceContainerHighest.
    val lift = { alpha: Float -> t.textPrimary.copy(alpha = alpha).compositeOver(t.bgPaper) }
    // Ids 4 and 5 use fixed outline colors. Every other id uses primary text at 23% over paper.
    val outline =
        when (id) {
            4 -> Color(0xFFDCD4C6)
            5 -> Color(0xFFE9C9D5)
            else -> t.textPrimary.copy(alpha = .23f).compositeOver(t.bgPaper)
        }
    // Most container roles are flattened to bgPaper and surfaceTint is transparent, so elevated
    // Material surfaces are not tinted.
    return base.copy(
        primary = t.primary,
        onPrimary = t.primaryContrast,
        primaryContainer = if (t.dark) t.primaryDark else t.primaryLight,
        onPrimaryContainer = readableOn(if (t.dark) t.primaryDark else t.primaryLight),
        inversePrimary = if (t.dark) t.primaryDark else t.primaryLight,
        secondary = t.secondary,
        onSecondary = t.secondaryContrast,
        secondaryContainer = selected,
        onSecondaryContainer = t.textPrimary,
        tertiary = t.info,
        onTertiary = readableOn(t.info),
        tertiaryContainer = t.info.copy(alpha = .16f).compositeOver(t.bgPaper),
        onTertiaryContainer = t.textPrimary,
        background = t.bgDefault,
        onBackground = t.textPrimary,
        surface = t.bgPaper,
        onSurface = t.textPrimary,
        surfaceVariant = lift(.06f),
        onSurfaceVariant = t.textSecondary,
        surfaceTint = Color.Transparent,
        surfaceContainerLowest = t.bgPaper,
        surfaceContainerLow = t.bgPaper,
        surfaceContainer = t.bgPaper,
        surfaceContainerHigh = t.bgPaper,
        surfaceContainerHighest = lift(.08f),
        surfaceBright = t.bgPaper,
        surfaceDim = t.bgDefault,
        inverseSurface = t.textPrimary.copy(alpha = 1f),
        inverseOnSurface = t.bgPaper,
        error = t.error,
        onError = readableOn(t.error),
        errorContainer = t.error.copy(alpha = .14f).compositeOver(t.bgPaper),
        onErrorContainer = t.textPrimary,
        outline = outline,
        outlineVariant = t.divider.compositeOver(t.bgPaper),
    )
}

private fun shapes(
    id: Int,
    radius: Int,
): Shapes {
    // The four smaller shape sizes all share the control radius.
    val control = RoundedCornerShape(radius.dp)
    // Only extraLarge can differ: 16dp for id 4 and 18dp for ids 5 and 6. For example, id 5 with
    // radius 8 gives dialogs 18dp and controls 8dp.
    val dialog =
        when (id) {
            4 -> 16
            5, 6 -> 18
            else -> radius
        }
    return Shapes(
        extraSmall = control,
        small = control,
        medium = control,
        large = control,
        extraLarge = RoundedCornerShape(dialog.dp),
    )
}

/**
 * Material's default sizes, weights and spacing are kept and only the family is replaced. The
 * styles are passed positionally in the constructor's order.
 */
private fun typography(family: FontFamily): Typography =
    Typography().run {
        fun TextStyle.withFamily() = copy(fontFamily = family)
        Typography(
            displayLarge.withFamily(),
            displayMedium.withFamily(),
            displaySmall.withFamily(),
            headlineLarge.withFamily(),
            headlineMedium.withFamily(),
            headlineSmall.withFamily(),
            titleLarge.withFamily(),
            titleMedium.withFamily(),
            titleSmall.withFamily(),
            bodyLarge.withFamily(),
            bodyMedium.withFamily(),
            bodySmall.withFamily(),
            labelLarge.withFamily(),
            labelMedium.withFamily(),
            labelSmall.withFamily(),
        )
    }

// Variable fonts are registered for every weight from 300 to 800.
@Composable
fun fontFamily(font: ThemeFont): FontFamily =
    when (font) {
        // SYSTEM loads no font resource.
        ThemeFont.SYSTEM -> FontFamily.Default
        ThemeFont.JETBRAINS_MONO -> variable(Res.font.jetbrains_mono)
        ThemeFont.PLUS_JAKARTA_SANS -> variable(Res.font.plus_jakarta_sans)
        ThemeFont.DM_SANS -> variable(Res.font.dm_sans)
        ThemeFont.NUNITO -> variable(Res.font.nunito)
    }

/**
 * Each weight gets a Font entry pointing at the same resource. Font here is composable, which is
 * why fontFamily must run during composition.
 */
@Composable
private fun variable(resource: FontResource): FontFamily =
    FontFamily(WEIGHTS.map { Font(resource, it) })

private val WEIGHTS = listOf(
    FontWeight.Light,
    FontWeight.Normal,
    FontWeight.Medium,
    FontWeight.SemiBold,
    FontWeight.Bold,
    FontWeight.ExtraBold,
)
