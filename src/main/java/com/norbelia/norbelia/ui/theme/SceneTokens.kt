/*
 * Picks one of five scene palettes by a night flag, maps a clock time to one of four day phases,
 * and maps a phase to an optional fixed sky and a greeting. skyTime produces the SkyTime that
 * skyOverride and greetingFor both take. sceneColors depends only on the night flag, not on the
 * phase.
 */
package com.norbelia.norbelia.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each branch passes eight colors by position in constructor order (sky1, sky2, l1, l2, l3, cloud,
 * onScene, chip), so reordering arguments silently swaps their roles. The when covers every
 * TripScene, so a new scene will not compile until it gets both palettes here.
 */
internal fun sceneColors(scene: TripScene, night: Boolean): SceneColors = when (scene) {
    TripScene.Sea -> if (night) SceneColors(
        Color(0xFF071724), Color(0xFF123A4C), Color(0xFF164B5A), Color(0xFF0F3A47),
        Color(0xFF0A2A35), Color(0xFF2B5566), Color(0xFFE4F2F3),
        Color(0x8C0A1C25),
    )
    else SceneColors(
        Color(0xFF9EDCF4), Color(0xFFE8F7F5), Color(0xFF7CCBD6), Color(0xFF3FA7B5),
        Color(0xFF0E6F7C), Color(0xFFFFFFFF), Color(0xFF15333B), Color(0xB2FFFFFF),
    )
    TripScene.Desert -> if (night) SceneColors(
        Color(0xFF0F0C24), Color(0xFF2E2656), Color(0xFF3B3266), Color(0xFF2D2650),
        Color(0xFF221C3E), Color(0xFF3A3366), Color(0xFFF4ECF2),
        Color(0x8C151229),
    )
    else SceneColors(
        Color(0xFFFBD7AE), Color(0xFFFFF4E6), Color(0xFFF3CB96), Color(0xFFE7AE76),
        Color(0xFFD38E58), Color(0xFFFFFFFF), Color(0xFF3A2A20), Color(0xB2FFFDF8),
    )
    TripScene.Forest -> if (night) SceneColors(
        Color(0xFF0A1418), Color(0xFF17302A), Color(0xFF22413A), Color(0xFF18322B),
        Color(0xFF10241E), Color(0xFF2A443C), Color(0xFFE6F1EA),
        Color(0x8C0E1915),
    )
    else SceneColors(
        Color(0xFFFFD9C2), Color(0xFFEEF5EC), Color(0xFFB9D6C1), Color(0xFF7FAF8E),
        Color(0xFF3E7558), Color(0xFFFFFFFF), Color(0xFF1D2B24),
        Color(0xB2FFFFFF),
    )
    TripScene.Mountain -> if (night) SceneColors(
        Color(0xFF0B1626), Color(0xFF1E3550), Color(0xFF2A3F5A), Color(0xFF1F3149),
        Color(0xFF14261F), Color(0xFF2A3F5A), Color(0xFFE4F2F3),
        Color(0x8C0B1626),
    )
    else SceneColors(
        Color(0xFFCFE3F5), Color(0xFFEEF4F8), Color(0xFFA9BCD0), Color(0xFF7F95AD),
        Color(0xFF4F6B5E), Color(0xFFFFFFFF), Color(0xFF15333B), Color(0xB2FFFFFF),
    )
    TripScene.City -> if (night) SceneColors(
        Color(0xFF0C1830), Color(0xFF2A3558), Color(0xFF4A4466), Color(0xFF1E7F78),
        Color(0xFF1C3A2E), Color(0xFF33406A), Color(0xFFE4F2F3),
        Color(0x8C0C1830),
    )
    else SceneColors(
        Color(0xFFBFE6F5), Color(0xFFFDF3E2), Color(0xFFF1D8B5), Color(0xFF2BB3A3),
        Color(0xFF3E7558), Color(0xFFFFFFFF), Color(0xFF15333B), Color(0xB2FFFFFF),
    )
}

/** The phase of the day for [hour]:[minute]. */
fun skyTime(hour: Int, minute: Int): SkyTime {
    // Minutes since midnight, so 7:30 gives 450, which falls in the Dawn range.
    val m = hour * 60 + minute
    return when {
        // Ranges are half-open, so 480 (08:00) is already Day and 1020 (17:00) is already Sunset.
        m in 300 until 480 -> SkyTime.Dawn
        m in 480 until 1020 -> SkyTime.Day
        // Sunset ends before 1170 (19:30). Everything else is Night, including 19:30 through 04:59
        // and out-of-range input such as hour 25.
        m in 1020 until 1170 -> SkyTime.Sunset
        else -> SkyTime.Night
    }
}

/** A fixed sky for dawn/sunset (`null` = the scene's own gradient). */
internal fun skyOverride(time: SkyTime): Pair<Color, Color>? = when (time) {
    SkyTime.Dawn -> Color(0xFFFFD9C2) to Color(0xFFFDEFE6)
    SkyTime.Sunset -> Color(0xFFF49B78) to Color(0xFFFBD3A3)
    else -> null
}

/**
 * Every SkyTime has a case, so a new phase needs a greeting. The text is written inline, not read
 * from string resources.
 */
internal fun greetingFor(time: SkyTime): String = when (time) {
    SkyTime.Dawn -> "صبح بخیر"
    SkyTime.Day -> "روز بخیر"
    SkyTime.Sunset -> "عصر بخیر"
    SkyTime.Night -> "شب بخیر"
}
