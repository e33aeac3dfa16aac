/*
 * Turns a card's activity into layer transforms by combining a one-shot enter animation with a
 * repeating TourLoop keyframe motion. Enter progress lives in an Animatable that restarts whenever
 * active becomes true, while an infinite transition sweeps a 0–1 phase that TourLoop.at turns into
 * offsets, rotation and scales. Inside graphicsLayer, the enter and loop offsets add and their
 * scales multiply.
 */
package com.norbelia.norbelia.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.util.lerp

import com.norbelia.norbelia.ui.common.rememberMotionEnabled

private const val ENTER_MILLIS = 650
/**
 * Splits the enter into two legs: before 0.6 it fades in, rises from 18 to -4 and grows from 0.86
 * to 1.03, then it settles to 0 and 1; at 0.3, t is 0.5, giving alpha 0.5, y 7 and scale 0.945.
 */
private const val ENTER_PEAK = 0.6f
private const val MILLIS_PER_SECOND = 1000
private val ENTER_EASING = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)

/**
 * Plays the tour card's enter animation each time [active] turns on (snapping to the start
 * first), then repeats [loop]'s organic motion while the card is active. When motion is
 * disabled, no transform is applied and the card stays put.
 */
@Composable
fun Modifier.tourMotion(loop: TourLoop?, active: Boolean): Modifier {
    val motionOn = rememberMotionEnabled()
    // Starting at 1 leaves an inactive card in its settled pose before any enter runs.
    val enter = remember { Animatable(1f) }
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        enter.snapTo(0f)
        enter.animateTo(1f, tween(ENTER_MILLIS, easing = ENTER_EASING))
    }
    val phase =
        if (active && loop != null) {
            // Remembered only inside this branch, so leaving it discards the transition and the
            // phase restarts at 0 on reactivation.
            val transition = rememberInfiniteTransition(label = "tour loop")
            transition
                .animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec =
                        infiniteRepeatable(
                            tween((loop.seconds * MILLIS_PER_SECOND).toInt(), easing = LinearEasing),
                        ),
                    label = "tour phase",
                ).value
        } else {
            0f
        }
    return graphicsLayer {
        if (!motionOn) return@graphicsLayer
        val entering = enter.value < ENTER_PEAK
        val t = if (entering) enter.value / ENTER_PEAK else (enter.value - ENTER_PEAK) / (1f - ENTER_PEAK)
        alpha = if (entering) t else 1f
        val enterY = if (entering) lerp(18f, -4f, t) else lerp(-4f, 0f, t)
        val enterS = if (entering) lerp(0.86f, 1.03f, t) else lerp(1.03f, 1f, t)
        // Identity values when there is no loop.
        val m = loop?.at(phase) ?: floatArrayOf(0f, 0f, 0f, 1f, 1f)
        if (loop != null) transformOrigin = TransformOrigin(loop.originX, loop.originY)
        // Multiplying by density treats stop offsets as dp.
        translationX = m[0] * density
        translationY = (enterY + m[1]) * density
        rotationZ = m[2]
        scaleX = enterS * m[3]
        scaleY = enterS * m[4]
    }
}
