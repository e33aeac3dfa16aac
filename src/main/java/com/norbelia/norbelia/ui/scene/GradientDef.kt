package com.norbelia.norbelia.ui.scene

/** A linear or radial gradient definition with its color stops. */
class GradientDef(
    val radial: Boolean,
    val a: Float,
    val b: Float,
    val c: Float,
    val d: Float,
    val stops: List<StopDef>,
)
