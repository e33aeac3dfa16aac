package com.norbelia.norbelia.ui.common

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R

/**
 * The mascot, drawn from the ic_mascot_* vector pieces, with an idle hop,
 * squash and blink. An optional badge is drawn on top of the stack.
 *
 * ── translate / scale breakdown ─────────────────────────────────────
 *   translateY     the body and eyes lift toward the top edge   every 2400ms
 *   scaleY(.97)    they squash at the feet after the landing    every 2400ms
 *   scaleY(0.1)    the eyes shut                                every 4000ms
 *
 * When motion is disabled the mascot stays in its still pose.
 */
@Composable
fun Mascot(
    modifier: Modifier = Modifier,
    size: Dp = 112.dp,
    badge: MascotBadge? = null,
) {
    val pose = mascotPose()

    Box(modifier.size(size)) {
        // The shadow sits outside the animated box and stays put while the body lifts.
        MascotLayer(R.drawable.ic_mascot_shadow)

        Box(
            Modifier.fillMaxSize().graphicsLayer {
                // Grounding the squash at the feet keeps the stack standing on
                // the shadow while it flattens.
                transformOrigin = TransformOrigin(pivotFractionX = 0.5f, pivotFractionY = 104f / 120f)
                // The keyframes are in view units; scaling by the layer height
                // keeps the lift proportional at every size.
                translationY = pose.lift * this.size.height / VIEW
                scaleY = pose.squash
            },
        ) {
            MascotLayer(R.drawable.ic_mascot_body)
            MascotLayer(
                R.drawable.ic_mascot_eyes,
                Modifier.graphicsLayer {
                    // Pinned to the eye line, so the close reads as a blink
                    // rather than as a squint into the forehead.
                    transformOrigin = TransformOrigin(0.5f, 58f / 120f)
                    scaleY = pose.blink
                },
            )
        }

        // Drawn last and outside the animated box, so the badge covers the mascot and does not hop
        // or squash.
        badge?.let { MascotLayer(it.drawable) }
    }
}

@Composable
private fun MascotLayer(@DrawableRes drawable: Int, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(drawable),
        contentDescription = null,
        modifier = modifier.fillMaxSize(),
    )
}

@Composable
private fun mascotPose(): MascotPose {
    val animate = rememberMotionEnabled()
    val infinite = rememberInfiniteTransition("mascot")

    // With HOP_MS at 2400 the stops fall at 1680, 1920 and 2160ms: a hold, then a peak of -4 units
    // toward the top edge, then the landing.
    val lift = cycle(infinite, HOP_MS, "hop",
        0 to 0f, 70 * HOP_MS / 100 to 0f,
        80 * HOP_MS / 100 to -HOP_HEIGHT,
        90 * HOP_MS / 100 to 0f, HOP_MS to 0f)
    // The squash bottoms out at 2160ms, the moment the lift lands back at zero.
    val squash = cycle(infinite, HOP_MS, "squash",
        0 to 1f, 80 * HOP_MS / 100 to 1f,
        90 * HOP_MS / 100 to SQUASH,
        HOP_MS to 1f)
    // Open until 3680ms, shut at 3800ms, open again at 4000ms.
    val blink = cycle(infinite, BLINK_MS, "blink",
        0 to 1f, 92 * BLINK_MS / 100 to 1f,
        95 * BLINK_MS / 100 to SHUT, BLINK_MS to 1f)

    // The transition runs either way; with motion disabled its values are simply not read, so the
    // still pose never changes.
    return if (animate) MascotPose(lift.value, squash.value, blink.value) else still
}

@Composable
private fun cycle(
    transition: InfiniteTransition,
    durationMillis: Int,
    label: String,
    vararg stops: Pair<Int, Float>,
): androidx.compose.runtime.State<Float> {
    // Restart jumps from the last stop back to the first, so every cycle here starts and ends on
    // the same value to loop without a jump.
    val first = stops.first().second
    val last = stops.last().second

    val spec = remember(durationMillis, stops) {
        keyframes {
            this.durationMillis = durationMillis
            // Each easing applies to the segment leaving that stop.
            for ((at, value) in stops) value at at using EaseInOut
        }
    }

    return transition.animateFloat(
        initialValue = first,
        targetValue = last,
        animationSpec = infiniteRepeatable(spec, RepeatMode.Restart),
        label = label,
    )
}

// Loop lengths in milliseconds.
private const val HOP_MS = 2400
private const val BLINK_MS = 4000

// Hop height in view units.
private const val HOP_HEIGHT = 4f

private const val SQUASH = 0.97f
private const val SHUT = 0.1f

// Side of the view box the layers are drawn in.
private const val VIEW = 120f

private val still = MascotPose(0f, 1f, 1f)
