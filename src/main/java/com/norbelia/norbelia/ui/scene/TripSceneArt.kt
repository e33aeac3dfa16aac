package com.norbelia.norbelia.ui.scene

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.SkyTime
import com.norbelia.norbelia.ui.theme.TripScene
import com.norbelia.norbelia.ui.theme.skyOverride
import com.norbelia.norbelia.ui.theme.skyTime
import java.time.LocalTime
import java.util.concurrent.ConcurrentHashMap

/** Animation time budget: one day, looped. */
private const val CLOCK_MILLIS = 86_400_000
/**
 * Must equal CLOCK_MILLIS / 1000 so t advances one unit per real second, e.g. 86_400_000 ms gives
 * 86_400.
 */
private const val CLOCK_SECONDS = 86_400f

/** SVGs parsed once per process, keyed by raw resource. ConcurrentHashMap so parsing off
 * the main thread is safe; parse failures are never cached, so remount retries. */
private val parsed = ConcurrentHashMap<Int, SceneDef>()

/**
 * An animated trip-scene illustration: the bundled SVG parsed once into a tiny model and
 * re-drawn in pure Compose on one shared day-cycle clock.
 *
 * It follows the app theme - [HamsafarTheme.colors] - plus sky overrides from the device
 * wall clock, so the scene matches the rest of the UI. All motion collapses to a still
 * illustration when the OS animator duration scale is 0.
 */
@Composable
fun TripSceneArt(
    scene: TripScene,
    modifier: Modifier = Modifier,
    /**
     * When true the art always renders the daylight variant, regardless of the theme.
     */
    daylight: Boolean = false,
) {
    @Suppress("NewApi")
    val now = LocalTime.now()
    val sky = if (daylight) SkyTime.Day else skyTime(now.hour, now.minute)
    // Night sky forces the dark variant even under a light theme; daylight overrides both.
    val dark = if (daylight) false else HamsafarTheme.colors.isDark || sky == SkyTime.Night
    val context = LocalContext.current
    val res = sceneResource(scene, dark)

    // Keyed by resource so a scene or dark switch loads the matching SVG.
    val def = remember(res) {
        parsed[res] ?: run {
            val text = context.resources.openRawResource(res)
                .bufferedReader().use { it.readText() }
            val fresh = parseScene(text)
            // If another thread stored a parse first, its result is kept and returned, so every
            // caller shares one SceneDef per resource.
            parsed.putIfAbsent(res, fresh) ?: fresh
        }
    }

    // Per-render palette (scene tokens with sky overrides layered on top).
    val palette = remember(def, dark, sky) { paletteFor(def, dark, sky) }

    // Read once per composition entry, so a changed animator scale applies only after remount.
    val animate = remember {
        // If the setting can't be read, motion stays on.
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
            ) != 0f
        }.getOrDefault(true)
    }

    val clock = rememberInfiniteTransition(label = "scene")
    val t by clock.animateFloat(
        initialValue = 0f,
        targetValue = CLOCK_SECONDS,
        animationSpec = infiniteRepeatable(
            animation = tween(CLOCK_MILLIS, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sceneTime",
    )

    Canvas(modifier = modifier) {
        // With motion off, time is pinned to 0 for a still frame.
        drawScene(def, palette, if (animate) t else 0f, animate)
    }
}

private fun paletteFor(def: SceneDef, dark: Boolean, sky: SkyTime): Map<String, Color> {
    val map = LinkedHashMap<String, Color>()
    for ((name, css) in def.vars) {
        // Unparseable values are dropped, leaving that name absent from the palette.
        parseCssColor(css)?.let { map[name] = it }
    }
    // In light mode the sky is repainted to the live time of day; the night sky keeps the
    // palette [def.vars] already carries.
    if (!dark) skyOverride(sky)?.let {
        // Written after the parsed vars, so these win over the SVG's own sky colors.
        map["sky1"] = it.first
        map["sky2"] = it.second
    }
    return map
}

/**
 * The bundled raw SVG for (scene, dark).
 */
private fun sceneResource(scene: TripScene, dark: Boolean): Int = when (scene) {
    TripScene.Sea -> if (dark) R.raw.scene_sea_dark else R.raw.scene_sea_light
    TripScene.Desert -> if (dark) R.raw.scene_desert_dark else R.raw.scene_desert_light
    TripScene.Forest -> if (dark) R.raw.scene_forest_dark else R.raw.scene_forest_light
    TripScene.Mountain -> if (dark) R.raw.scene_mountain_dark else R.raw.scene_mountain_light
    TripScene.City -> if (dark) R.raw.scene_city_dark else R.raw.scene_city_light
}
