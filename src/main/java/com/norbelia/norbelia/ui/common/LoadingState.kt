/*
 * Shows a loading placeholder made of a mascot, a row of staggered pulsing dots and an optional
 * text label. LoadingState picks a sizing modifier from its flags and the incoming constraints,
 * then centres its children in a column with 16dp gaps. BouncingDots runs one infinite transition
 * that drives a keyframed fraction from 0 to 1 for each dot. That fraction sets each dot's lift,
 * scale and opacity, or is replaced by DOT_RISE when motion is off.
 */
package com.norbelia.norbelia.ui.common

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/**
 * The timings below must keep the last dot's fall inside the cycle: index * 160 + 640 ≤ 1200 holds
 * for indices up to 3, so up to four dots fit without changing them.
 */
private const val DOTS = 3
private const val DOT_CYCLE_MS = 1_200
private const val DOT_STAGGER_MS = 160
private const val DOT_RISE = 0.5f // bounce height as a fraction of the dot size; also the static fraction when motion is off
private const val CHROME_DP = 280
private const val MIN_PAGE_DP = 320

/**
 * Generic loading placeholder: the mascot above three bouncing dots, with an optional "loading"
 * label. Fills the available height when it is bounded, otherwise the screen height minus the
 * surrounding chrome (never less than a minimum page height); in compact mode it only pads
 * vertically.
 *
 * Every infinite animation here is gated on [rememberMotionEnabled]: with motion disabled the dots
 * render static at their mid-bounce instead.
 */
@Composable
fun LoadingState(
    modifier: Modifier = Modifier,
    withLabel: Boolean = true,
    compact: Boolean = false,
) {
    // The test tag sits on the outer box, so tests find the placeholder whichever sizing branch is
    // chosen.
    BoxWithConstraints(modifier = modifier.fillMaxWidth().testTag("loading_state")) {
        val spacing = 16.dp
        // Compact takes precedence. Otherwise a bounded parent height is filled, and only an
        // unbounded height, such as inside a vertically scrolling parent, falls back to a height
        // derived from the screen.
        val sizing =
            if (compact) {
                Modifier.fillMaxWidth().padding(vertical = 48.dp)
            } else if (constraints.hasBoundedHeight) {
                Modifier.fillMaxSize()
            } else {
                // On an 800dp-tall screen this gives 800 - 280 = 520dp. On a 560dp screen it gives
                // 280dp, which is raised to the 320dp floor.
                val height =
                    (LocalConfiguration.current.screenHeightDp - CHROME_DP).dp
                        .coerceAtLeast(MIN_PAGE_DP.dp)
                Modifier.fillMaxWidth()
                    .height(height)
            }

        Column(
            modifier = sizing,
            verticalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Mascot(
                size = 96.dp,
            )
            BouncingDots()
            if (withLabel) {
                Text(
                    text = stringResource(R.string.loading),
                    style = HamsafarType.body,
                    color = HamsafarTheme.colors.muted,
                )
            }
        }
    }
}

@Composable
private fun BouncingDots() {
    val motionEnabled = rememberMotionEnabled()
    // All dots share this one transition, so they run on the same clock and their stagger offsets
    // stay aligned across repeats.
    val transition = rememberInfiniteTransition(label = "dots")
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(DOTS) { index ->
            val fraction by
                transition.animateFloat(
                    initialValue = 0f,
                    targetValue = 0f,
                    animationSpec =
                        infiniteRepeatable(
                            animation =
                                keyframes {
                                    // Each dot rests at 0 until its offset, rises linearly to 1
                                    // over 320ms, falls back over the next 320ms, then rests until
                                    // the cycle restarts. Dot 2 starts at 320ms, peaks at 640ms
                                    // and is back at rest by 960ms.
                                    durationMillis = DOT_CYCLE_MS
                                    0f at 0 using LinearEasing
                                    0f at index * DOT_STAGGER_MS using LinearEasing
                                    1f at index * DOT_STAGGER_MS + 320 using LinearEasing
                                    0f at index * DOT_STAGGER_MS + 640 using LinearEasing
                                    0f at DOT_CYCLE_MS using LinearEasing
                                },
                            repeatMode = RepeatMode.Restart,
                        ),
                    label = "dot$index",
                )
            // With motion off the fraction is fixed at 0.5. A dot then sits 2.5dp up (0.5 * 0.5 *
            // 10dp), at scale 1.0 and alpha 0.7.
            val animatedFraction = if (motionEnabled) fraction else DOT_RISE
            // graphicsLayer comes before clip and background so the lift and scale move the whole
            // drawn circle. At a fraction of 1 the lift is 5dp, half the 10dp dot size.
            Box(
                modifier =
                    Modifier
                        .size(10.dp)
                        .graphicsLayer {
                            // Lift the dot and grow it towards the top of the bounce.
                            translationY = -animatedFraction * DOT_RISE * 10.dp.toPx()
                            // Scale runs from 0.8 at rest to 1.2 at the peak, and the alpha below
                            // runs from 0.4 to 1.0 over the same fraction.
                            val haloScale = 0.8f + animatedFraction * 0.4f
                            scaleX = haloScale
                            scaleY = haloScale
                        }
                        .alpha(0.4f + animatedFraction * 0.6f)
                        .clip(CircleShape)
                        .background(HamsafarTheme.colors.primary),
            )
        }
    }
}
