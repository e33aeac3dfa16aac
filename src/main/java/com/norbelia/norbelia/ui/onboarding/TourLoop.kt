package com.norbelia.norbelia.ui.onboarding

import androidx.compose.ui.util.lerp

/** One slowly-repeating organic motion for a tour card's featured visual. */
enum class TourLoop(
    val seconds: Float,
    val originX: Float,
    val originY: Float,
    val stops: List<Stop>,
) {
    // Wave: a sway off an anchored base.
    Wave(
        2.4f,
        0.5f,
        0.85f,
        listOf(
            Stop(0f), Stop(0.25f, y = -6f, rotate = -4f),
            Stop(0.75f, y = -3f, rotate = 3f), Stop(1f),
        ),
    ),
    // Float: drifts up and settles.
    Float(3.0f, 0.5f, 0.5f, listOf(Stop(0f), Stop(0.5f, y = -14f, rotate = -2f), Stop(1f))),

    // Pulse: a breathing scale.
    Pulse(2.2f, 0.5f, 0.5f, listOf(Stop(0f), Stop(0.4f, sx = 1.05f, sy = 1.05f), Stop(0.55f, sx = 0.98f, sy = 0.98f), Stop(1f))),

    // Tilt: a gentle side-to-side lean.
    Tilt(2.8f, 0.5f, 0.9f, listOf(Stop(0f), Stop(0.3f, rotate = -5f), Stop(0.7f, rotate = 5f), Stop(1f))),

    // Drift: an orbital sway about the centre.
    Drift(
        4.5f,
        0.5f,
        0.5f,
        listOf(Stop(0f), Stop(0.33f, -8f, -8f), Stop(0.66f, 8f, -4f), Stop(1f)),
    ),

    // Hop: a squash-and-stretch bounce from the baseline.
    Hop(
        1.8f,
        0.5f,
        1.0f,
        listOf(
            Stop(0f), Stop(0.30f, y = -20f, sx = 0.97f, sy = 1.04f),
            Stop(0.50f, sx = 1.05f, sy = 0.95f), Stop(0.65f), Stop(1f),
        ),
    ),
    /**
     * Each loop starts and ends on a rest stop at 0 and 1, so the wrap from 1 back to 0 does not
     * jump.
     */
    ;

    /** The `[dx, dy, rotateDeg, scaleX, scaleY]` of this loop at [fraction] (0–1), a smoothstep
     *  between the surrounding stop positions. */
    fun at(fraction: Float): FloatArray {
        var i = 0
        // The scan stops at size - 2 so stops[i + 1] always exists. A fraction past the last stop
        // stays in the final segment. Every loop needs at least two stops.
        while (i < stops.size - 2 && fraction > stops[i + 1].at) i++
        val a = stops[i]
        val b = stops[i + 1]
        // Stop positions must strictly increase; two stops at the same position give a zero span
        // and a division by zero.
        val span = b.at - a.at
        val raw = ((fraction - a.at) / span).coerceIn(0f, 1f)
        // For example, raw 0.25 gives t ≈ 0.156. For Float at fraction 0.25, raw is 0.5, t is 0.5
        // and y is -7.
        val t = raw * raw * (3f - 2f * raw) // smoothstep, so the loop eases at each stop
        fun mix(x: Float, y: Float) = lerp(x, y, t)
        return floatArrayOf(
            mix(a.x, b.x), mix(a.y, b.y), mix(a.rotate, b.rotate),
            mix(a.sx, b.sx), mix(a.sy, b.sy),
        )
    }
}
