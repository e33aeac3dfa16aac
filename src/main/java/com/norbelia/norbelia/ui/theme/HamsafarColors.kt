/*
 * Holds the app's color roles and the isDark flag in one data class, with two fixed instances for
 * light and dark themes. It also holds a list of avatar background-to-content pairs and a
 * composition local that supplies the active palette to composables. Screens read colors through
 * that local rather than the instances, so swapping the provided value re-themes the whole
 * subtree. Both instances fill every field, so a new role must be added to the class and to each
 * instance.
 */
package com.norbelia.norbelia.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Hamsafar color palette, with a light and a dark variant.
 */
data class HamsafarColors(
    // Surfaces
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val border: Color,
    val borderStrong: Color,

    // Text
    val text: Color,
    val muted: Color,
    val icon: Color,

    // Primary
    val primary: Color,
    val onPrimary: Color,
    val primaryTint: Color,
    val primarySoft: Color,

    // Accent
    val accent: Color,
    val onAccent: Color,
    val accentTint: Color,
    val accentText: Color,

    val sun: Color,

    // Supporting / states
    val success: Color,
    val successTint: Color,
    val credit: Color,
    val creditTint: Color,
    val danger: Color,
    val dangerTint: Color,
    val warning: Color,
    val warningTint: Color,

    // Chrome / structural
    val nav: Color,
    val overlay: Color,
    val shadow: Color,
    val focus: Color,

    val isDark: Boolean,
)

/**
 * Some roles reuse other values: focus repeats primary, and primaryTint is primary's RGB at low
 * alpha. Overlay is the dark palette's bg RGB at partial alpha, and shadow is the text RGB at
 * partial alpha. Changing one of these base colors does not update the others.
 */
val LightHamsafarColors = HamsafarColors(
    bg = Color(0xFFF2F8F7),
    surface = Color(0xFFFFFFFF),
    surface2 = Color(0xFFE7F3F2),
    border = Color(0xFFD5E6E6),
    borderStrong = Color(0xFFB7D2D3),

    text = Color(0xFF15333B),
    muted = Color(0xFF51737A),
    icon = Color(0xFF587A80),

    primary = Color(0xFF0E6F7C),
    onPrimary = Color(0xFFFFFFFF),
    primaryTint = Color(0x1A0E6F7C), // 10% alpha
    primarySoft = Color(0xFFE3F0F1),

    accent = Color(0xFFFF8A5B),
    onAccent = Color(0xFF3B1406),
    accentTint = Color(0xFFFFE9DF),
    accentText = Color(0xFFB3461F),

    sun = Color(0xFFF7C948),

    success = Color(0xFF1E7A52),
    successTint = Color(0xFFE1F3EA),
    credit = Color(0xFF7A5AC8),
    creditTint = Color(0xFFEFE9FB),
    danger = Color(0xFFB3342A),
    dangerTint = Color(0xFFFBE4E1),
    warning = Color(0xFF9A5B00),
    warningTint = Color(0xFFFDF0D3),

    nav = Color(0xFFFFFFFF),
    overlay = Color(0x730A1C25),
    shadow = Color(0x2E15333B),
    focus = Color(0xFF0E6F7C),

    isDark = false,
)

/**
 * Muted and icon share one value here but differ in the light palette. onAccent is the same in
 * both palettes. Overlay and shadow are black at partial alpha rather than tinted. isDark is true
 * so consumers can branch on the active variant.
 */
val DarkHamsafarColors = HamsafarColors(
    bg = Color(0xFF0A1C25),
    surface = Color(0xFF112A35),
    surface2 = Color(0xFF163541),
    border = Color(0xFF1F4250),
    borderStrong = Color(0xFF2C5768),

    text = Color(0xFFE4F2F3),
    muted = Color(0xFF8FB0B6),
    icon = Color(0xFF8FB0B6),

    primary = Color(0xFF5CCAD6),
    onPrimary = Color(0xFF062027),
    primaryTint = Color(0x245CCAD6), // ~14% alpha
    primarySoft = Color(0xFF17404B),

    accent = Color(0xFFFFB38A),
    onAccent = Color(0xFF3B1406),
    accentTint = Color(0xFF3A2A24),
    accentText = Color(0xFFFFC2A3),

    sun = Color(0xFFF6DE8D),

    success = Color(0xFF5FD39A),
    successTint = Color(0xFF173A30),
    credit = Color(0xFFB9A2F2),
    creditTint = Color(0xFF2A2340),
    danger = Color(0xFFFF8A80),
    dangerTint = Color(0xFF3D2226),
    warning = Color(0xFFF5C66B),
    warningTint = Color(0xFF3A3020),

    nav = Color(0xFF0F2631),
    overlay = Color(0x8C000000),
    shadow = Color(0x80000000),
    focus = Color(0xFF5CCAD6),

    isDark = true,
)

/** Avatar color pairs (background to content). */
val AvatarColors: List<Pair<Color, Color>> = listOf(
    Color(0xFFFF8A5B) to Color(0xFF3B1406),
    Color(0xFF0E6F7C) to Color(0xFFFFFFFF),
    Color(0xFF2BB3A3) to Color(0xFF062027),
    Color(0xFFF2B33D) to Color(0xFF3A2600),
    Color(0xFF8E7CC3) to Color(0xFFFFFFFF),
    Color(0xFF7FAF8E) to Color(0xFF10241E),
)

/**
 * Falls back to the light palette when no provider is present. Being a static local, a new
 * provided value recomposes everything under the provider, not only the readers.
 */
val LocalHamsafarColors = staticCompositionLocalOf { LightHamsafarColors }
