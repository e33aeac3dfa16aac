package com.norbelia.norbelia.ui.scene

import androidx.compose.ui.geometry.Offset

/** Per-node motion transform produced by evaluating an animation at a point in time. */
class NodeMotion(
    val dx: Float = 0f, val dy: Float = 0f,
    val rotate: Float = 0f,
    val scaleX: Float = 1f, val scaleY: Float = 1f,
    val alpha: Float? = null,            // null = alpha not animated
    val pivot: Offset = Offset.Zero,     // transform-origin in view space
)
