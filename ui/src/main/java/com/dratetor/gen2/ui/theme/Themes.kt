/*
 * Turns a stored theme id into a complete appearance spec: a token palette plus a chrome that sets
 * how the top bar, drawer, bar chips, selected items and tab indicator are painted. themeSpec
 * first normalises the id through resolveThemeId against THEMES, then picks one of six private
 * palettes and hands that id and palette to chromeOf. chromeOf builds the chrome mostly from the
 * palette's colours, with some fixed colours per theme. Null or unknown ids fall to id 1 in both
 * steps, so palette and chrome always belong to the same theme. The private ThemeChrome and
 * PageLight functions are named-argument adapters onto the constructors of the same names.
 */
package com.dratetor.gen2.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * resolveThemeId returns this for null or unregistered ids; it must stay an id present in THEMES,
 * and id 1 is what both when blocks below reach through their else branch.
 */
const val DEFAULT_THEME_ID = 1
/**
 * Refers to id 3, the Expressive entry in THEMES.
 */
const val PUBLIC_THEME_ID = 3

/**
 * These ids are the only values resolveThemeId lets through; an entry without matching branches in
 * themeSpec and chromeOf would get the Professional palette and chrome, because both fall to their
 * else branch.
 */
val THEMES = listOf(
    ThemeChoice(1, "Professional"),
    ThemeChoice(2, "Business"),
    ThemeChoice(3, "Expressive"),
    ThemeChoice(4, "Northstar"),
    ThemeChoice(5, "Blush"),
    ThemeChoice(6, "Midnight Rose"),
)

/** Resolves a stored theme_id to a registered theme, falling back to the default; never throws. */
fun resolveThemeId(stored: Int?): Int = THEMES.firstOrNull { it.id == stored }?.id ?: DEFAULT_THEME_ID

// Token palettes: dark flag, font and corner radius, followed by the palette colors.
private val PROFESSIONAL = ThemeTokens(
    false, ThemeFont.SYSTEM, 4,
    Color(0xFF1976D2), Color(0xFF42A5F5), Color(0xFF1565C0), Color.White,
    Color(0xFF9C27B0), Color(0xFFBA68C8), Color(0xFF7B1FA2), Color.White,
    Color.White, Color.White,
    rgba(0, 0, 0, 0.87f), rgba(0, 0, 0, 0.6f), rgba(0, 0, 0, 0.12f),
    Color(0xFF2E7D32), Color(0xFFED6C02), Color(0xFFD32F2F), Color(0xFF0288D1), Color(0xFF1976D2),
)

/**
 * Dark palette with near-black page and paper; the contrast colours that end the primary and
 * secondary rows are 87% black rather than white, against the light blue and light purple fills.
 */
private val BUSINESS = ThemeTokens(
    true, ThemeFont.JETBRAINS_MONO, 4,
    Color(0xFF90CAF9), Color(0xFFE3F2FD), Color(0xFF42A5F5), rgba(0, 0, 0, 0.87f),
    Color(0xFFCE93D8), Color(0xFFF3E5F5), Color(0xFFAB47BC), rgba(0, 0, 0, 0.87f),
    Color(0xFF121212), Color(0xFF1E1E1E),
    Color.White, rgba(255, 255, 255, 0.7f), rgba(255, 255, 255, 0.12f),
    Color(0xFF66BB6A), Color(0xFFFFA726), Color(0xFFF44336), Color(0xFF29B6F6), Color(0xFF121212),
)

/**
 * Corner radius 14, the largest of the six; EXPRESSIVE_GRADIENT reuses this palette's first
 * primary colour, the fifth colour of its last row and its first secondary colour.
 */
private val EXPRESSIVE = ThemeTokens(
    true, ThemeFont.PLUS_JAKARTA_SANS, 14,
    Color(0xFF6366F1), Color(0xFF818CF8), Color(0xFF4F46E5), Color.White,
    Color(0xFFD946EF), Color(0xFFE879F9), Color(0xFFA21CAF), Color.White,
    Color(0xFF0B0F19), Color(0xFF151D2E),
    Color(0xFFF8FAFC), Color(0xFF94A3B8), rgba(255, 255, 255, 0.1f),
    Color(0xFF10B981), Color(0xFFF59E0B), Color(0xFFF43F5E), Color(0xFF06B6D4), Color(0xFF8B5CF6),
)

/**
 * Light palette, yet chromeOf paints its bar and drawer a fixed 0xFF1E2D3E, the same value as this
 * palette's last colour, instead of its page colours.
 */
private val NORTHSTAR = ThemeTokens(
    false, ThemeFont.DM_SANS, 12,
    Color(0xFF2D716A), Color(0xFF50B9AF), Color(0xFF205E57), Color(0xFFFEFDFB),
    Color(0xFFEBAB4C), Color(0xFFF2C267), Color(0xFFC48C2D), Color(0xFF1F2D3D),
    Color(0xFFF9F7F0), Color(0xFFFEFDFB),
    Color(0xFF1F2D3D), Color(0xFF66778A), Color(0xFFE4DED3),
    Color(0xFF3A927D), Color(0xFFD39A3C), Color(0xFFC53C34), Color(0xFF5093B9), Color(0xFF1E2D3E),
)

/**
 * The last colour repeats the primary 0xFFB83B67; the Blush hover tint rgba(184, 59, 103, 0.05f)
 * is that same colour in decimal at 5% alpha.
 */
private val BLUSH = ThemeTokens(
    false, ThemeFont.NUNITO, 12,
    Color(0xFFB83B67), Color(0xFFE07A9C), Color(0xFF8F2A4F), Color.White,
    Color(0xFF8A5C87), Color(0xFFB48BB1), Color(0xFF6A4268), Color.White,
    Color(0xFFFDF6F8), Color.White,
    Color(0xFF3B2630), Color(0xFF7A6170), Color(0xFFF0DDE4),
    Color(0xFF2E7D5B), Color(0xFFC27C0E), Color(0xFFC62828), Color(0xFF3B78C2), Color(0xFFB83B67),
)

/**
 * Dark palette sharing NUNITO and radius 12 with Blush; its paper colour 0xFF281A24 is also the
 * fixed bar fill chromeOf gives it, and its divider is a pale pink at 12% alpha.
 */
private val MIDNIGHT_ROSE = ThemeTokens(
    true, ThemeFont.NUNITO, 12,
    Color(0xFFF06F9B), Color(0xFFF7A3C0), Color(0xFFC94D7A), Color(0xFF24111D),
    Color(0xFFC9A2E8), Color(0xFFE0C8F4), Color(0xFF9C74C2), Color(0xFF24111D),
    Color(0xFF1C1219), Color(0xFF281A24),
    Color(0xFFF9EEF3), Color(0xFFBFA6B4), rgba(255, 214, 232, 0.12f),
    Color(0xFF6FCF97), Color(0xFFF2B45A), Color(0xFFFF6B5E), Color(0xFF7FB2F0), Color(0xFF281A24),
)

// Expressive gradient stops.
private val EXPRESSIVE_GRADIENT = listOf(Color(0xFF6366F1), Color(0xFF8B5CF6), Color(0xFFD946EF))

/**
 * The alpha fraction is scaled to 0–255 and truncated, e.g. 0.87f gives 221.85 and so 221, and
 * 0.12f gives 30.6 and so 30.
 */
private fun rgba(r: Int, g: Int, b: Int, a: Float) =
    Color(r, g, b, (a * 255).toInt())

/** Diagonal gradient helper, from the top-left corner to the bottom-right. */
fun diagonalGradient(colors: List<Color>): Brush =
    Brush.linearGradient(colors, Offset.Zero, Offset.Infinite)

// The chrome is built from the resolved tokens so token-derived brushes follow the active theme.
private fun selectedTint(t: ThemeTokens) =
    Brush.linearGradient(listOf(t.primary.copy(alpha = if (t.dark) 0.16f else 0.08f), t.primary.copy(alpha = if (t.dark) 0.16f else 0.08f)))

/**
 * A two-stop gradient of a single colour, so flat fills can go into the chrome's Brush fields next
 * to real gradients.
 */
private fun solid(c: Color) = Brush.linearGradient(listOf(c, c))

/**
 * Builds the chrome from the page, button, card and selection colours that chromeOf names:
 * the page fill goes to the top bar, button colours to its chips, the card to the drawer; themes
 * whose button text is a gradient keep their labels in natural case.
 */
private fun ThemeChrome(
    pageBrush: Brush,
    pageTextColor: Color,
    pageBorderBrush: Brush? = null,
    btnMaterialBg: Color,
    btnTextColor: Color,
    cardMaterialBg: Color,
    cardTextColor: Color,
    cardBorderColor: Color? = null,
    selectedBrush: Brush,
    selectedTextColor: Color,
    hoverColor: Color,
    secondaryTextColor: Color,
    btnTextGradientBrush: Brush,
    pageLights: List<PageLight> = emptyList(),
    pageBranded: Boolean = false,
    cardBorderEnabled: Boolean = false,
    selectedRing: Boolean = false,
    btnTextGradientEnabled: Boolean = false,
    @Suppress("UNUSED_PARAMETER") strongCardFill: Boolean = true,
) = ThemeChrome(
    appBar = pageBrush,
    onAppBar = pageTextColor,
    appBarLine = pageBorderBrush,
    appNameBold = pageBranded,
    barChip = btnMaterialBg,
    onBarChip = btnTextColor,
    drawer = cardMaterialBg,
    onDrawer = cardTextColor,
    drawerEdge = cardBorderColor?.takeIf { cardBorderEnabled },
    pillItems = selectedRing,
    selected = selectedBrush,
    onSelected = selectedTextColor,
    sectionTint = hoverColor,
    subheaderColor = secondaryTextColor,
    tabIndicator = btnTextGradientBrush,
    lights = pageLights,
    buttonCaps = !btnTextGradientEnabled,
)

/** A light at [xPct]/[yPct] of the page that fades out at [sizePct] of its reach. */
private fun PageLight(color: Color, xPct: Float, yPct: Float, sizePct: Float) =
    PageLight(x = xPct, y = yPct, color = color, stop = sizePct)

/**
 * Expects an id that is already resolved; any id outside 2–6 gets the Professional chrome. Through
 * the adapter a drawer edge appears only when cardBorderEnabled is true and a colour is given:
 * Business and Professional pass a divider colour with the flag off, and Northstar sets the flag
 * without a colour, so all three end up with a null edge. buttonCaps is true only where
 * btnTextGradientEnabled stays false, which is Business and Professional.
 */
private fun chromeOf(id: Int, t: ThemeTokens): ThemeChrome = when (id) {
    // Flat bar in the palette's page colour with a divider line beneath it; because this palette
    // is dark, selectedTint uses primary at 16% alpha instead of 8%.
    2 -> ThemeChrome( // Business
        pageBrush = solid(t.bgDefault),
        pageTextColor = t.textPrimary,
        pageBorderBrush = solid(t.divider),
        btnMaterialBg = t.primaryDark, btnTextColor = t.primaryContrast,
        cardMaterialBg = t.bgPaper, cardTextColor = t.textPrimary,
        cardBorderColor = t.divider,
        selectedBrush = selectedTint(t), selectedTextColor = t.textPrimary,
        hoverColor = rgba(255, 255, 255, 0.04f),
        secondaryTextColor = t.textSecondary,
        btnTextGradientBrush = solid(t.primary),
    )
    // Bar, selected item and tab indicator all share one diagonal gradient; no line is drawn under
    // the bar, and two lights sit near opposite corners (12% and 88%), each fading at 42% of its
    // reach.
    3 -> ThemeChrome( // Expressive
        pageBrush = diagonalGradient(EXPRESSIVE_GRADIENT),
        pageTextColor = t.primaryContrast,
        pageBranded = true,
        btnMaterialBg = t.primaryDark, btnTextColor = t.primaryContrast,
        cardMaterialBg = t.bgPaper, cardTextColor = t.textPrimary,
        cardBorderColor = t.divider, cardBorderEnabled = true,
        selectedBrush = diagonalGradient(EXPRESSIVE_GRADIENT), selectedTextColor = t.primaryContrast,
        hoverColor = rgba(99, 102, 241, 0.1f),
        btnTextGradientEnabled = true,
        secondaryTextColor = t.textSecondary,
        btnTextGradientBrush = diagonalGradient(EXPRESSIVE_GRADIENT),
        pageLights = listOf(
            PageLight(xPct = 0.12f, yPct = 0.12f, color = rgba(99, 102, 241, 0.16f), sizePct = 0.42f),
            PageLight(xPct = 0.88f, yPct = 0.88f, color = rgba(6, 182, 212, 0.12f), sizePct = 0.42f),
        ),
    )
    // Almost every colour is fixed rather than taken from tokens; chips use the secondary pair
    // instead of primaryDark, and drawer text is white at 58% alpha with secondary text at 35%.
    4 -> ThemeChrome( // Northstar
        pageBrush = solid(Color(0xFF1E2D3E)),
        pageTextColor = Color(0xFFEFEBE1),
        pageBorderBrush = solid(Color(0xFF2D3F52)),
        pageBranded = true,
        btnMaterialBg = t.secondary, btnTextColor = t.secondaryContrast,
        cardMaterialBg = Color(0xFF1E2D3E), cardTextColor = rgba(255, 255, 255, 0.58f),
        cardBorderEnabled = true,
        selectedBrush = solid(Color(0xFF2E3F52)), selectedTextColor = Color.White,
        selectedRing = true,
        hoverColor = rgba(0, 0, 0, 0.16f),
        btnTextGradientEnabled = true,
        secondaryTextColor = rgba(255, 255, 255, 0.35f),
        btnTextGradientBrush = solid(t.primary),
        strongCardFill = false,
    )
    // Bar takes primary like Professional, but is branded, pills its items with a ring, and keeps
    // button labels in natural case; selected text uses primaryDark on a pale pink fill.
    5 -> ThemeChrome( // Blush
        pageBrush = solid(t.primary),
        pageTextColor = t.primaryContrast,
        pageBranded = true,
        btnMaterialBg = t.primaryDark, btnTextColor = t.primaryContrast,
        cardMaterialBg = t.bgPaper, cardTextColor = t.textPrimary,
        cardBorderColor = t.divider, cardBorderEnabled = true,
        selectedBrush = solid(Color(0xFFF6D3DF)), selectedTextColor = t.primaryDark,
        selectedRing = true,
        hoverColor = rgba(184, 59, 103, 0.05f),
        btnTextGradientEnabled = true,
        secondaryTextColor = t.textSecondary,
        btnTextGradientBrush = solid(t.primary),
        strongCardFill = false,
    )
    // The line under the bar and the tab indicator share a horizontal gradient from this palette's
    // primary 0xFFF06F9B to its secondary 0xFFC9A2E8; chips use primary rather than primaryDark,
    // and the two corner lights fade at 40%.
    6 -> ThemeChrome( // Midnight Rose
        pageBrush = solid(Color(0xFF281A24)),
        pageTextColor = t.textPrimary,
        pageBorderBrush = Brush.horizontalGradient(listOf(Color(0xFFF06F9B), Color(0xFFC9A2E8))),
        pageBranded = true,
        btnMaterialBg = t.primary, btnTextColor = t.primaryContrast,
        cardMaterialBg = Color(0xFF221620), cardTextColor = t.textPrimary,
        cardBorderColor = t.divider, cardBorderEnabled = true,
        selectedBrush = solid(rgba(240, 111, 155, 0.18f)), selectedTextColor = Color(0xFFFFD1E1),
        selectedRing = true,
        hoverColor = rgba(240, 111, 155, 0.08f),
        btnTextGradientEnabled = true,
        secondaryTextColor = t.textSecondary,
        btnTextGradientBrush = Brush.horizontalGradient(listOf(Color(0xFFF06F9B), Color(0xFFC9A2E8))),
        pageLights = listOf(
            PageLight(xPct = 0.10f, yPct = 0.08f, color = rgba(240, 111, 155, 0.10f), sizePct = 0.40f),
            PageLight(xPct = 0.92f, yPct = 0.92f, color = rgba(201, 162, 232, 0.08f), sizePct = 0.40f),
        ),
        strongCardFill = false,
    )
    else -> ThemeChrome( // Professional & fallback
        pageBrush = solid(t.primary),
        pageTextColor = t.primaryContrast,
        btnMaterialBg = t.primaryDark, btnTextColor = t.primaryContrast,
        cardMaterialBg = t.bgPaper, cardTextColor = t.textPrimary,
        cardBorderColor = t.divider,
        selectedBrush = selectedTint(t), selectedTextColor = t.textPrimary,
        hoverColor = rgba(30, 50, 80, 0.06f),
        secondaryTextColor = t.textSecondary,
        btnTextGradientBrush = solid(t.primary),
    )
}

/**
 * Resolves the theme id and builds the matching token palette and chrome for it.
 */
fun themeSpec(id: Int?): AppThemeSpec {
    // Resolving once here means both the palette choice and chromeOf see the same normalised id.
    val resolved = resolveThemeId(id)
    val tokens = when (resolved) {
        2 -> BUSINESS
        3 -> EXPRESSIVE
        4 -> NORTHSTAR
        5 -> BLUSH
        6 -> MIDNIGHT_ROSE
        else -> PROFESSIONAL
    }
    // The spec carries the resolved id rather than the input, so themeSpec(null) and themeSpec(9)
    // both report id 1 with the Professional palette and chrome.
    return AppThemeSpec(id = resolved, tokens = tokens, chrome = chromeOf(resolved, tokens))
}
