package com.norbelia.norbelia.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

/**
 * Motion tokens: easing curves and durations in milliseconds.
 */
object HamsafarMotion {
    /** Decelerating curve. */
    val Standard = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    /**
     * Reaches about 70% progress early, then settles slowly into the end.
     */
    val Out = CubicBezierEasing(0.3f, 0.7f, 0.3f, 1f)

    /** Accelerating curve. */
    val In = CubicBezierEasing(0.4f, 0f, 1f, 1f)

    const val fast = 160
    const val base = 240
    const val sheet = 300
    const val press = 120

    const val celebrate = 900

    /**
     * 3600 ms is 3.6 s, four times celebrate.
     */
    const val countdownCar = 3600
}
