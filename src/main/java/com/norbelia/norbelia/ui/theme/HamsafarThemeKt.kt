/*
 * Wraps screen content in the app theme. It picks the light or dark Hamsafar palette, maps the
 * same tokens onto a Material 3 color scheme, and publishes the palette and a forced right-to-left
 * layout through composition locals. It then installs MaterialTheme with HamsafarTypography, so
 * both Material components and `HamsafarTheme.colors` resolve from one palette.
 */
package com.norbelia.norbelia.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * Provides the design tokens, wires a Material 3 color scheme to them,
 * sets RTL, and installs the Hamsafar type scale.
 */
@Composable
fun HamsafarTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to false, so callers get the light palette unless they pass true.
    val colors = if (darkTheme) DarkHamsafarColors else LightHamsafarColors

    // Both branches set identical role mappings; only the library defaults for unset roles differ,
    // so a new mapping must be added to both. Secondary takes the success token and reuses
    // onPrimary for its text.
    val scheme = if (darkTheme) {
        darkColorScheme(
            primary = colors.primary,
            onPrimary = colors.onPrimary,
            secondary = colors.success,
            onSecondary = colors.onPrimary,
            tertiary = colors.accent,
            onTertiary = colors.onAccent,
            background = colors.bg,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            surfaceVariant = colors.surface2,
            onSurfaceVariant = colors.muted,
            error = colors.danger,
            outline = colors.border,
        )
    } else {
        lightColorScheme(
            primary = colors.primary,
            onPrimary = colors.onPrimary,
            secondary = colors.success,
            onSecondary = colors.onPrimary,
            tertiary = colors.accent,
            onTertiary = colors.onAccent,
            background = colors.bg,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            surfaceVariant = colors.surface2,
            onSurfaceVariant = colors.muted,
            error = colors.danger,
            outline = colors.border,
        )
    }

    // Content reads LocalHamsafarColors through HamsafarTheme.colors, and the RTL direction also
    // reaches the Material components nested below.
    CompositionLocalProvider(
        LocalHamsafarColors provides colors,
        LocalLayoutDirection provides LayoutDirection.Rtl, // force RTL
    ) {
        MaterialTheme(
            colorScheme = scheme,
            typography = HamsafarTypography,
            content = content,
        )
    }
}
