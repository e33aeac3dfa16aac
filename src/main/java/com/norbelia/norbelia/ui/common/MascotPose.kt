/*
 * One frame of the mascot's pose, which Mascot applies through graphicsLayer.
 */
package com.norbelia.norbelia.ui.common

/**
 * lift is in view units; squash and blink are scaleY factors, where 1 leaves the layer unscaled.
 */
internal class MascotPose(val lift: Float, val squash: Float, val blink: Float)
