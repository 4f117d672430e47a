/*
 * Defines the dark and light palettes and wires one of them into Compose. SolarTheme picks a
 * palette from its dark flag and maps that palette's fields onto a Material 3 color scheme. It
 * then provides the palette through LocalSolarColors around MaterialTheme. Custom drawing reads
 * LocalSolarColors.current while Material components read the mapped scheme, so both follow the
 * same palette.
 */
package com.daltaren.realtimesolar.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/** Built-in dark theme — also the default of [LocalSolarColors]. */
val DarkSolarColors = SolarColors(
    isDark = true,
    background = Color(0xFF070B14),
    surface = Color(0xFF0D1526),
    surface2 = Color(0xFF162036),
    border = Color(0xFF26324F),
    text = Color(0xFFE6ECFF),
    muted = Color(0xFF8A96B3),
    solar = Color(0xFFFFB627),
    battery = Color(0xFF2EE8A5),
    consumption = Color(0xFF38CFFF),
    grid = Color(0xFFFF5470),
    violet = Color(0xFF8B5CF6),
    ok = Color(0xFF2EE8A5),
    warn = Color(0xFFFFB627),
    danger = Color(0xFFFF5470),
)

/** Built-in light theme. */
val LightSolarColors = SolarColors(
    isDark = false,
    background = Color(0xFFF3F5FA),
    surface = Color(0xFFFFFFFF),
    surface2 = Color(0xFFEDF0F7),
    border = Color(0xFFD9DEEA),
    text = Color(0xFF141B2E),
    muted = Color(0xFF5B6478),
    solar = Color(0xFFD98F00),
    battery = Color(0xFF0E9F6E),
    consumption = Color(0xFF0A8FBF),
    grid = Color(0xFFD6334F),
    violet = Color(0xFF6D4AE8),
    ok = Color(0xFF0E9F6E),
    warn = Color(0xFFD98F00),
    danger = Color(0xFFD6334F),
)

/**
 * Static local: reads are not tracked, so providing a different palette recomposes the whole
 * provided subtree; reads outside SolarTheme fall back to the dark palette.
 */
val LocalSolarColors = staticCompositionLocalOf { DarkSolarColors }

/** Monospace font family. */
val mono = FontFamily.Monospace

/**
 * darkTheme defaults to the system setting at composition time; passing it explicitly lets a
 * caller force one palette.
 */
@Composable
fun SolarTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // One flag selects both the palette and the scheme builder below, so the provided colors and
    // the Material scheme always come from the same mode.
    val colors = if (darkTheme) DarkSolarColors else LightSolarColors

    val scheme = if (darkTheme) {
        // Only the listed roles come from the palette; every other Material role keeps the dark
        // default. The on-colors for primary, secondary and tertiary are fixed values rather than
        // palette fields, and border fills both outline roles.
        darkColorScheme(
            primary = colors.solar,
            onPrimary = Color(0xFF1A1200),
            secondary = colors.battery,
            onSecondary = Color(0xFF00241A),
            tertiary = colors.consumption,
            onTertiary = Color(0xFF002233),
            background = colors.background,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            surfaceVariant = colors.surface2,
            onSurfaceVariant = colors.muted,
            outline = colors.border,
            outlineVariant = colors.border,
            error = colors.danger,
            onError = Color.White,
            surfaceContainer = colors.surface,
            surfaceContainerHigh = colors.surface2,
        )
    } else {
        // Light mode puts white on each accent and on error; surfaceContainer and
        // surfaceContainerHigh reuse surface and surface2, as in the dark branch.
        lightColorScheme(
            primary = colors.solar,
            onPrimary = Color.White,
            secondary = colors.battery,
            onSecondary = Color.White,
            tertiary = colors.consumption,
            onTertiary = Color.White,
            background = colors.background,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            surfaceVariant = colors.surface2,
            onSurfaceVariant = colors.muted,
            outline = colors.border,
            outlineVariant = colors.border,
            error = colors.danger,
            onError = Color.White,
            surfaceContainer = colors.surface,
            surfaceContainerHigh = colors.surface2,
        )
    }

    // The palette is provided outside MaterialTheme, so all content, including content nested in
    // Material components, can read it.
    CompositionLocalProvider(LocalSolarColors provides colors) {
        // Default Material type scale; mono is not applied here and must be set per text.
        MaterialTheme(
            colorScheme = scheme,
            typography = Typography(),
            content = content,
        )
    }
}
