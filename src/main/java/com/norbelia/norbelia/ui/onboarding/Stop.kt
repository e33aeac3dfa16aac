package com.norbelia.norbelia.ui.onboarding

/** A keyframe of a [TourLoop]: offset, rotation and scale at position [at] (0–1). */
data class Stop(
    val at: Float,
    val x: Float = 0f,
    val y: Float = 0f,
    val rotate: Float = 0f,
    val sx: Float = 1f,
    val sy: Float = 1f,
)
