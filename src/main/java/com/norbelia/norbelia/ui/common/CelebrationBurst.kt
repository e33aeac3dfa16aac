package com.norbelia.norbelia.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.ui.theme.HamsafarMotion
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * A short burst of sparkles — one ring of dots flying outward and fading —
 * for a positive moment. Plays once on mount; under reduced motion it
 * doesn't play at all.
 */
@Composable
fun CelebrationBurst(modifier: Modifier = Modifier) {
    val motionOn = rememberMotionEnabled()
    // Motion off → start (and stay) at the end frame, where progress ≥1 draws nothing.
    val progress = remember { Animatable(if (motionOn) 0f else 1f) }

    // Keyed on Unit, so it runs once per mount; a later change to motionOn neither restarts nor
    // stops it.
    LaunchedEffect(Unit) {
        if (motionOn) progress.animateTo(1f, tween(HamsafarMotion.celebrate, easing = HamsafarMotion.Out))
    }

    val colors = HamsafarTheme.colors
    val palette = listOf(colors.accent, colors.sun, colors.primary)

    Canvas(modifier = modifier) {
        val p = progress.value
        if (p >= 1f) return@Canvas // finished or motion off — draw nothing

        val stars = STARS
        val maxRadius = REACH_DP.dp.toPx()
        // Dot radius grows from 1.2dp at p=0 toward 3dp as p nears 1.
        val size = DOT_DP.dp.toPx() * (0.6f * p + START_SCALE)

        for (i in 0 until stars) {
            // Fourteen dots are spaced evenly round the circle, about 25.7° apart.
            val angle = (i.toFloat() / stars) * 2f * PI.toFloat()
            val cx = center.x + cos(angle) * maxRadius * p
            val cy = center.y + sin(angle) * maxRadius * p
            // Colours cycle accent, sun, primary; alpha fades linearly toward zero as the ring
            // nears 34dp.
            drawCircle(
                color = palette[i % palette.size],
                radius = size,
                center = Offset(cx, cy),
                alpha = 1f - p,
            )
        }
    }
}

private const val STARS = 14
private const val REACH_DP = 34f // how far the dots travel before fading
private const val DOT_DP = 3f
private const val START_SCALE = 0.4f
