/*
 * Supplies the Material 3 color scheme for the app theme. It chooses from eight fixed light
 * palettes, a light scheme generated from any hue, or a dark scheme generated from a hue. Each
 * fixed palette is a set of private color constants that feed one lightColorScheme value, built
 * once when the file's top-level values initialize. The two generator functions compute every role
 * with Color.hsl from a single hue, so one number yields a whole scheme. TalteBexTheme ties these
 * together: it resolves the hue, chooses by dark mode, then custom hue, then seed, and wraps
 * content in MaterialTheme with AvTypography.
 */
package dev.taltebex.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Yellow (default palette) ────────────────────────────────────────────
private val Ink = Color(0xFF070707)

// Light
private val yellowPrimary = Color(0xFF7E7000)
/**
 * White is the onPrimary and onSecondary value in every fixed palette, and customColorScheme uses
 * Color.White for the same two roles. Primary and secondary therefore need enough darkness to
 * carry white text.
 */
private val yellowOnPrimary = Color(0xFFFFFFFF)
private val yellowPrimaryContainer = Color(0xFFF6F0C2)
private val yellowOnPrimaryContainer = Color(0xFF3B3500)
private val yellowSecondary = Color(0xFF6E6740)
private val yellowOnSecondary = Color(0xFFFFFFFF)
private val yellowBackground = Color(0xFFFCFBF0)
private val yellowOnBackground = Color(0xFF1D1C14)
private val yellowSurface = Color(0xFFFEFDF4)
/**
 * This holds the same value as yellowOnBackground, so text looks the same on background and on
 * surface. Every other fixed palette pairs these two roles the same way.
 */
private val yellowOnSurface = Color(0xFF1D1C14)
private val yellowSurfaceVariant = Color(0xFFF2F0DC)
/**
 * This repeats yellowSecondary, as the cream, indigo and green palettes also do. Rose, crimson,
 * sky and violet give onSurfaceVariant a value distinct from their secondary.
 */
private val yellowOnSurfaceVariant = Color(0xFF6E6740)
private val yellowOutline = Color(0xFFCFC9A6)
private val yellowOutlineVariant = Color(0xFFE9E6D2)
private val yellowSurfaceContainer = Color(0xFFF8F6E6)
/**
 * This is the same value as yellowSurfaceVariant, so the highest container tier and the variant
 * surface look identical here. Cream, rose, crimson, sky and violet repeat that pairing, while
 * indigo and green give the two roles different values.
 */
private val yellowSurfaceContainerHigh = Color(0xFFF2F0DC)

// ── Cream ───────────────────────────────────────────────────────────────
private val creamPrimary = Color(0xFF8A5A3E)
private val creamOnPrimary = Color(0xFFFFFFFF)
private val creamPrimaryContainer = Color(0xFFF2E9E1)
private val creamOnPrimaryContainer = Color(0xFF3D2B20)
private val creamSecondary = Color(0xFF7A7468)
private val creamOnSecondary = Color(0xFFFFFFFF)
private val creamBackground = Color(0xFFFAF7F2)
private val creamOnBackground = Color(0xFF2D2A26)
/**
 * Cream's surface is pure white, as in every fixed palette except yellow, which uses its own
 * surface value.
 */
private val creamSurface = Color(0xFFFFFFFF)
private val creamOnSurface = Color(0xFF2D2A26)
private val creamSurfaceVariant = Color(0xFFF1ECE4)
private val creamOnSurfaceVariant = Color(0xFF7A7468)
private val creamSurfaceContainer = Color(0xFFF5F1EB)
private val creamSurfaceContainerHigh = Color(0xFFF1ECE4)
private val creamOutline = Color(0xFFD6CFC4)
private val creamOutlineVariant = Color(0xFFE9E4DB)

// ── Indigo ──────────────────────────────────────────────────────────────
private val indigoPrimary = Color(0xFF3A4A9F)
private val indigoOnPrimary = Color(0xFFFFFFFF)
private val indigoPrimaryContainer = Color(0xFFE4E8F5)
private val indigoOnPrimaryContainer = Color(0xFF1A1F3D)
private val indigoSecondary = Color(0xFF6E7686)
private val indigoOnSecondary = Color(0xFFFFFFFF)
private val indigoBackground = Color(0xFFF7F8FB)
private val indigoOnBackground = Color(0xFF1A1D26)
private val indigoSurface = Color(0xFFFFFFFF)
private val indigoOnSurface = Color(0xFF1A1D26)
private val indigoSurfaceVariant = Color(0xFFECEEF4)
private val indigoOnSurfaceVariant = Color(0xFF6E7686)
private val indigoSurfaceContainer = Color(0xFFF1F3F8)
private val indigoSurfaceContainerHigh = Color(0xFFEAEDF3)
private val indigoOutline = Color(0xFFC9CEDC)
private val indigoOutlineVariant = Color(0xFFE2E5EE)

// ── Green ───────────────────────────────────────────────────────────────
private val greenPrimary = Color(0xFF2E5943)
private val greenOnPrimary = Color(0xFFFFFFFF)
private val greenPrimaryContainer = Color(0xFFDFEAE2)
private val greenOnPrimaryContainer = Color(0xFF14301F)
private val greenSecondary = Color(0xFF6E7A68)
private val greenOnSecondary = Color(0xFFFFFFFF)
private val greenBackground = Color(0xFFF5F7F3)
private val greenOnBackground = Color(0xFF1C2420)
private val greenSurface = Color(0xFFFFFFFF)
private val greenOnSurface = Color(0xFF1C2420)
private val greenSurfaceVariant = Color(0xFFE9EFE7)
private val greenOnSurfaceVariant = Color(0xFF6E7A68)
private val greenSurfaceContainer = Color(0xFFEFF3ED)
private val greenSurfaceContainerHigh = Color(0xFFE7EDE5)
private val greenOutline = Color(0xFFC5CFC2)
private val greenOutlineVariant = Color(0xFFDFE6DC)

// ── Rose ────────────────────────────────────────────────────────────────
private val rosePrimary = Color(0xFFA6375A)
private val roseOnPrimary = Color(0xFFFFFFFF)
private val rosePrimaryContainer = Color(0xFFF8E4EC)
private val roseOnPrimaryContainer = Color(0xFF451426)
private val roseSecondary = Color(0xFF756069)
private val roseOnSecondary = Color(0xFFFFFFFF)
private val roseBackground = Color(0xFFFCF5F7)
private val roseOnBackground = Color(0xFF26171C)
private val roseSurface = Color(0xFFFFFFFF)
private val roseOnSurface = Color(0xFF26171C)
private val roseSurfaceVariant = Color(0xFFF4E7EB)
private val roseOnSurfaceVariant = Color(0xFF7A5F68)
private val roseSurfaceContainer = Color(0xFFF9EDF0)
private val roseSurfaceContainerHigh = Color(0xFFF4E7EB)
private val roseOutline = Color(0xFFD8BFC8)
private val roseOutlineVariant = Color(0xFFECDAE0)

// ── Crimson ─────────────────────────────────────────────────────────────
private val crimsonPrimary = Color(0xFFA64034)
private val crimsonOnPrimary = Color(0xFFFFFFFF)
private val crimsonPrimaryContainer = Color(0xFFF8E3DF)
private val crimsonOnPrimaryContainer = Color(0xFF451912)
private val crimsonSecondary = Color(0xFF75605B)
private val crimsonOnSecondary = Color(0xFFFFFFFF)
private val crimsonBackground = Color(0xFFFDF5F3)
private val crimsonOnBackground = Color(0xFF241613)
private val crimsonSurface = Color(0xFFFFFFFF)
private val crimsonOnSurface = Color(0xFF241613)
private val crimsonSurfaceVariant = Color(0xFFF4E5E1)
private val crimsonOnSurfaceVariant = Color(0xFF7A5F5A)
private val crimsonSurfaceContainer = Color(0xFFF9ECE9)
private val crimsonSurfaceContainerHigh = Color(0xFFF4E5E1)
private val crimsonOutline = Color(0xFFD8C0BB)
private val crimsonOutlineVariant = Color(0xFFECDAD6)

// ── Sky ─────────────────────────────────────────────────────────────────
private val skyPrimary = Color(0xFF29679E)
private val skyOnPrimary = Color(0xFFFFFFFF)
private val skyPrimaryContainer = Color(0xFFDEEBF6)
private val skyOnPrimaryContainer = Color(0xFF0F2D42)
private val skySecondary = Color(0xFF5F6E7A)
private val skyOnSecondary = Color(0xFFFFFFFF)
private val skyBackground = Color(0xFFF5F9FC)
private val skyOnBackground = Color(0xFF141D24)
private val skySurface = Color(0xFFFFFFFF)
private val skyOnSurface = Color(0xFF141D24)
private val skySurfaceVariant = Color(0xFFE5EEF5)
private val skyOnSurfaceVariant = Color(0xFF5C6E7C)
private val skySurfaceContainer = Color(0xFFEDF3F8)
private val skySurfaceContainerHigh = Color(0xFFE5EEF5)
private val skyOutline = Color(0xFFC2CFDA)
private val skyOutlineVariant = Color(0xFFDEE8EF)

// ── Violet ──────────────────────────────────────────────────────────────
private val violetPrimary = Color(0xFF6B4BA1)
private val violetOnPrimary = Color(0xFFFFFFFF)
private val violetPrimaryContainer = Color(0xFFEBE2F6)
private val violetOnPrimaryContainer = Color(0xFF2A1750)
private val violetSecondary = Color(0xFF69627A)
private val violetOnSecondary = Color(0xFFFFFFFF)
private val violetBackground = Color(0xFFF8F6FC)
private val violetOnBackground = Color(0xFF1B1626)
private val violetSurface = Color(0xFFFFFFFF)
private val violetOnSurface = Color(0xFF1B1626)
private val violetSurfaceVariant = Color(0xFFEDE8F5)
private val violetOnSurfaceVariant = Color(0xFF6C6480)
private val violetSurfaceContainer = Color(0xFFF2EEF9)
private val violetSurfaceContainerHigh = Color(0xFFEDE8F5)
private val violetOutline = Color(0xFFCCC5DB)
private val violetOutlineVariant = Color(0xFFE3DDEC)

// Light color schemes
private val AvYellowColors = lightColorScheme(
    primary = yellowPrimary,
    onPrimary = yellowOnPrimary,
    primaryContainer = yellowPrimaryContainer,
    onPrimaryContainer = yellowOnPrimaryContainer,
    secondary = yellowSecondary,
    onSecondary = yellowOnSecondary,
    background = yellowBackground,
    onBackground = yellowOnBackground,
    surface = yellowSurface,
    onSurface = yellowOnSurface,
    surfaceVariant = yellowSurfaceVariant,
    onSurfaceVariant = yellowOnSurfaceVariant,
    surfaceContainer = yellowSurfaceContainer,
    surfaceContainerHigh = yellowSurfaceContainerHigh,
    outline = yellowOutline,
    outlineVariant = yellowOutlineVariant,
    error = Color(0xFFB3261E),
)

/**
 * Each fixed light scheme is built once and the same instance is returned by every TalteBexTheme
 * call that selects it. Roles not passed to lightColorScheme, such as tertiary, keep the library
 * defaults.
 */
private val AvCreamColors = lightColorScheme(
    primary = creamPrimary,
    onPrimary = creamOnPrimary,
    primaryContainer = creamPrimaryContainer,
    onPrimaryContainer = creamOnPrimaryContainer,
    secondary = creamSecondary,
    onSecondary = creamOnSecondary,
    background = creamBackground,
    onBackground = creamOnBackground,
    surface = creamSurface,
    onSurface = creamOnSurface,
    surfaceVariant = creamSurfaceVariant,
    onSurfaceVariant = creamOnSurfaceVariant,
    surfaceContainer = creamSurfaceContainer,
    surfaceContainerHigh = creamSurfaceContainerHigh,
    outline = creamOutline,
    outlineVariant = creamOutlineVariant,
    error = Color(0xFFB3261E),
)

/**
 * The error color is the same literal in all eight fixed palettes and in customColorScheme, so
 * only the dark scheme uses a different error value.
 */
private val AvIndigoColors = lightColorScheme(
    primary = indigoPrimary,
    onPrimary = indigoOnPrimary,
    primaryContainer = indigoPrimaryContainer,
    onPrimaryContainer = indigoOnPrimaryContainer,
    secondary = indigoSecondary,
    onSecondary = indigoOnSecondary,
    background = indigoBackground,
    onBackground = indigoOnBackground,
    surface = indigoSurface,
    onSurface = indigoOnSurface,
    surfaceVariant = indigoSurfaceVariant,
    onSurfaceVariant = indigoOnSurfaceVariant,
    surfaceContainer = indigoSurfaceContainer,
    surfaceContainerHigh = indigoSurfaceContainerHigh,
    outline = indigoOutline,
    outlineVariant = indigoOutlineVariant,
    error = Color(0xFFB3261E),
)

private val AvGreenColors = lightColorScheme(
    primary = greenPrimary,
    onPrimary = greenOnPrimary,
    primaryContainer = greenPrimaryContainer,
    onPrimaryContainer = greenOnPrimaryContainer,
    secondary = greenSecondary,
    onSecondary = greenOnSecondary,
    background = greenBackground,
    onBackground = greenOnBackground,
    surface = greenSurface,
    onSurface = greenOnSurface,
    surfaceVariant = greenSurfaceVariant,
    onSurfaceVariant = greenOnSurfaceVariant,
    surfaceContainer = greenSurfaceContainer,
    surfaceContainerHigh = greenSurfaceContainerHigh,
    outline = greenOutline,
    outlineVariant = greenOutlineVariant,
    error = Color(0xFFB3261E),
)

private val AvRoseColors = lightColorScheme(
    primary = rosePrimary,
    onPrimary = roseOnPrimary,
    primaryContainer = rosePrimaryContainer,
    onPrimaryContainer = roseOnPrimaryContainer,
    secondary = roseSecondary,
    onSecondary = roseOnSecondary,
    background = roseBackground,
    onBackground = roseOnBackground,
    surface = roseSurface,
    onSurface = roseOnSurface,
    surfaceVariant = roseSurfaceVariant,
    onSurfaceVariant = roseOnSurfaceVariant,
    surfaceContainer = roseSurfaceContainer,
    surfaceContainerHigh = roseSurfaceContainerHigh,
    outline = roseOutline,
    outlineVariant = roseOutlineVariant,
    error = Color(0xFFB3261E),
)

private val AvCrimsonColors = lightColorScheme(
    primary = crimsonPrimary,
    onPrimary = crimsonOnPrimary,
    primaryContainer = crimsonPrimaryContainer,
    onPrimaryContainer = crimsonOnPrimaryContainer,
    secondary = crimsonSecondary,
    onSecondary = crimsonOnSecondary,
    background = crimsonBackground,
    onBackground = crimsonOnBackground,
    surface = crimsonSurface,
    onSurface = crimsonOnSurface,
    surfaceVariant = crimsonSurfaceVariant,
    onSurfaceVariant = crimsonOnSurfaceVariant,
    surfaceContainer = crimsonSurfaceContainer,
    surfaceContainerHigh = crimsonSurfaceContainerHigh,
    outline = crimsonOutline,
    outlineVariant = crimsonOutlineVariant,
    error = Color(0xFFB3261E),
)

private val AvSkyColors = lightColorScheme(
    primary = skyPrimary,
    onPrimary = skyOnPrimary,
    primaryContainer = skyPrimaryContainer,
    onPrimaryContainer = skyOnPrimaryContainer,
    secondary = skySecondary,
    onSecondary = skyOnSecondary,
    background = skyBackground,
    onBackground = skyOnBackground,
    surface = skySurface,
    onSurface = skyOnSurface,
    surfaceVariant = skySurfaceVariant,
    onSurfaceVariant = skyOnSurfaceVariant,
    surfaceContainer = skySurfaceContainer,
    surfaceContainerHigh = skySurfaceContainerHigh,
    outline = skyOutline,
    outlineVariant = skyOutlineVariant,
    error = Color(0xFFB3261E),
)

private val AvVioletColors = lightColorScheme(
    primary = violetPrimary,
    onPrimary = violetOnPrimary,
    primaryContainer = violetPrimaryContainer,
    onPrimaryContainer = violetOnPrimaryContainer,
    secondary = violetSecondary,
    onSecondary = violetOnSecondary,
    background = violetBackground,
    onBackground = violetOnBackground,
    surface = violetSurface,
    onSurface = violetOnSurface,
    surfaceVariant = violetSurfaceVariant,
    onSurfaceVariant = violetOnSurfaceVariant,
    surfaceContainer = violetSurfaceContainer,
    surfaceContainerHigh = violetSurfaceContainerHigh,
    outline = violetOutline,
    outlineVariant = violetOutlineVariant,
    error = Color(0xFFB3261E),
)

// Dark mode: derive from seed hue (S saturation, L lightness)
private fun darkSeedScheme(hue: Float): ColorScheme {
    // Only the hue varies between dark schemes, because the saturation and lightness of each role
    // are fixed here, and the hue must fall in the 0 to 360 range Color.hsl accepts. For hue 50,
    // primary is hsl(50, 0.88, 0.64), while background is hsl(50, 0.10, 0.027), nearly black with
    // a trace of the same hue. Every seed therefore gets the same contrast layout.
    val primary = Color.hsl(hue, 0.88f, 0.64f)
    // Lightness climbs from background 0.027 through surface 0.070, surfaceContainer 0.100 and
    // surfaceVariant 0.135 to surfaceContainerHigh 0.140, so higher tiers read lighter. Text roles
    // sit near 0.95 lightness. onPrimaryContainer reuses primary, drawing primary-colored content
    // on the 0.17-lightness container.
    return darkColorScheme(
        primary = primary,
        onPrimary = Color.hsl(hue, 0.3f, 0.05f),
        primaryContainer = Color.hsl(hue, 0.3f, 0.17f),
        onPrimaryContainer = primary,
        secondary = Color.hsl(hue, 0.04f, 0.73f),
        onSecondary = Color.hsl(hue, 0.3f, 0.05f),
        background = Color.hsl(hue, 0.10f, 0.027f),
        onBackground = Color.hsl(hue, 0.06f, 0.95f),
        surface = Color.hsl(hue, 0.09f, 0.070f),
        onSurface = Color.hsl(hue, 0.06f, 0.95f),
        surfaceVariant = Color.hsl(hue, 0.07f, 0.135f),
        onSurfaceVariant = Color.hsl(hue, 0.05f, 0.72f),
        surfaceContainer = Color.hsl(hue, 0.08f, 0.100f),
        surfaceContainerHigh = Color.hsl(hue, 0.07f, 0.140f),
        outline = Color.hsl(hue, 0.03f, 0.43f),
        outlineVariant = Color.hsl(hue, 0.05f, 0.20f),
        error = Color(0xFFFF8A80),
    )
}

/**
 * Builds a light-mode ColorScheme from an arbitrary hue (0-360).
 * Uses muted saturations (0.10-0.55) and light backgrounds matching
 * the structure of the predefined palettes.
 */
fun customColorScheme(hue: Float): ColorScheme {
    // The primary here is darker and less saturated than the dark scheme's, at lightness 0.38, so
    // white onPrimary text stays readable. For hue 200, primary is hsl(200, 0.52, 0.38) and
    // background is hsl(200, 0.30, 0.975). Surface is plain white rather than tinted.
    val primary = Color.hsl(hue, 0.52f, 0.38f)
    // Lightness runs the opposite way from the dark scheme: background 0.975, surfaceContainer
    // 0.955, surfaceVariant 0.93 and surfaceContainerHigh 0.92, so higher tiers read slightly
    // darker. Text roles sit between 0.12 and 0.16 lightness.
    return lightColorScheme(
        primary = primary,
        onPrimary = Color.White,
        primaryContainer = Color.hsl(hue, 0.45f, 0.91f),
        onPrimaryContainer = Color.hsl(hue, 0.55f, 0.16f),
        secondary = Color.hsl(hue, 0.10f, 0.40f),
        onSecondary = Color.White,
        background = Color.hsl(hue, 0.30f, 0.975f),
        onBackground = Color.hsl(hue, 0.28f, 0.12f),
        surface = Color.White,
        onSurface = Color.hsl(hue, 0.28f, 0.12f),
        surfaceVariant = Color.hsl(hue, 0.22f, 0.93f),
        onSurfaceVariant = Color.hsl(hue, 0.10f, 0.42f),
        surfaceContainer = Color.hsl(hue, 0.26f, 0.955f),
        surfaceContainerHigh = Color.hsl(hue, 0.22f, 0.92f),
        outline = Color.hsl(hue, 0.14f, 0.80f),
        outlineVariant = Color.hsl(hue, 0.18f, 0.89f),
        error = Color(0xFFB3261E),
    )
}

/**
 * With all defaults, this gives a dark scheme from the yellow seed's hue. A non-null customHue
 * wins over seed in both modes, and seed selects a fixed palette only in light mode with no
 * customHue. content runs inside MaterialTheme, so the chosen scheme reaches every composable it
 * contains.
 */
@Composable
fun TalteBexTheme(
    dark: Boolean = true,
    seed: ThemeSeed = ThemeSeed.YELLOW,
    customHue: Float? = null,
    content: @Composable () -> Unit,
) {
    // A customHue of 0f is still non-null, so it is used as hue 0 and does not fall back to
    // seed.hue. When dark is false and customHue is null, this value is computed but unused,
    // because the fixed palette is returned instead.
    val hue = customHue ?: seed.hue
    // Dark mode is checked first, so the fixed light palettes never appear in dark mode; the dark
    // scheme comes from the hue alone. For example, dark = true, seed = ROSE and customHue = 120f
    // give darkSeedScheme(120f), and ROSE has no effect.
    val scheme = if (dark) {
        darkSeedScheme(hue)
    } else if (customHue != null) {
        // The enclosing null check smart-casts customHue to Float here. With dark = false and
        // customHue = 200f, this branch returns the generated light scheme and seed is ignored.
        customColorScheme(customHue)
    } else {
        // The when has no else branch, so every ThemeSeed value needs its own arm here for the
        // code to compile, and a new seed must arrive with a fixed light palette. For example,
        // dark = false, seed = SKY and customHue = null return AvSkyColors.
        when (seed) {
            ThemeSeed.YELLOW -> AvYellowColors
            ThemeSeed.CREAM -> AvCreamColors
            ThemeSeed.ROSE -> AvRoseColors
            ThemeSeed.CRIMSON -> AvCrimsonColors
            ThemeSeed.INDIGO -> AvIndigoColors
            ThemeSeed.SKY -> AvSkyColors
            ThemeSeed.GREEN -> AvGreenColors
            ThemeSeed.VIOLET -> AvVioletColors
        }
    }

    // The scheme is chosen again on each composition of TalteBexTheme. The dark and custom branches
    // build a new ColorScheme each time, while the fixed branches return shared values.
    MaterialTheme(
        colorScheme = scheme,
        typography = AvTypography,
        content = content,
    )
}
