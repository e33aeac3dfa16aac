/*
 * Turns a node's animation class and the clock into a NodeMotion transform. motionFor takes the
 * node's first class found in ANIMS and subtracts a delay from the clock. directedProgress then
 * folds the elapsed time into 0..1 by cycle and direction, the Anim's easing is applied, and
 * evaluate maps the result to offsets, rotation, scale, alpha and a pivot. Pivots come from the
 * node's bounds when fillBox is set, otherwise from view space.
 */
@file:JvmName("NodeMotionKt")

package com.norbelia.norbelia.ui.scene

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.math.abs
import kotlin.math.floor

private const val DRIFT_SHIFT = -34f
private const val MIN_SLOPE = 1e-6f
private const val NEWTON_STEPS = 8
private const val WAVE_SHIFT = -195f

private val LINEAR: (Float) -> Float = { it }
/**
 * These control points match the CSS ease-in-out, ease-in and ease-out curves; LINEAR passes
 * progress through unchanged.
 */
private val EASE_IN_OUT = cubicBezier(0.42f, 0f, 0.58f, 1f)
private val EASE_IN = cubicBezier(0.42f, 0f, 1f, 1f)
private val EASE_OUT = cubicBezier(0f, 0f, 0.58f, 1f)

/**
 * Keyed by class name; a negative delay starts the cycle part-way, e.g. hs-fly at t=0 gives
 * elapsed 0 - (-6) = 6 s of its 17 s cycle.
 */
private val ANIMS: Map<String, Anim> = mapOf(
    "hs-drift" to Anim(14f, Dir.Alternate, EASE_IN_OUT),
    "hs-drift2" to Anim(19f, Dir.AlternateReverse, EASE_IN_OUT),
    "hs-mist" to Anim(20f, Dir.Alternate, EASE_IN_OUT),
    "hs-wave1" to Anim(11f, Dir.Normal, LINEAR),
    "hs-wave2" to Anim(16f, Dir.Reverse, LINEAR),
    "hs-wave3" to Anim(23f, Dir.Normal, LINEAR),
    "hs-fly" to Anim(17f, Dir.Normal, LINEAR, -6f),
    "hs-tw" to Anim(2.6f, Dir.Alternate, EASE_IN_OUT),
    "hs-rays" to Anim(50f, Dir.Normal, LINEAR),
    "hs-shoot" to Anim(7f, Dir.Normal, EASE_IN, -2f),
    "hs-beam" to Anim(6f, Dir.Alternate, EASE_IN_OUT),
    "hs-dunecar" to Anim(22f, Dir.Normal, LINEAR, -9f),
    "hs-ff" to Anim(5f, Dir.Alternate, EASE_IN_OUT),
    "hs-birds" to Anim(26f, Dir.Normal, LINEAR, -10f),
    "hs-flap" to Anim(0.45f, Dir.Alternate, EASE_IN_OUT),
    "hs-bob" to Anim(1.6f, Dir.Alternate, EASE_IN_OUT),
    "hs-sway" to Anim(5f, Dir.Alternate, EASE_IN_OUT),
    "hs-ripple" to Anim(3f, Dir.Normal, EASE_OUT),
    "hs-glow" to Anim(3.4f, Dir.Alternate, EASE_IN_OUT),
)

/** Motion for [node] at time [t] seconds, or null if it has no animation class or its animation
 * has not started yet. */
fun motionFor(node: SceneNode, t: Float, view: Size): NodeMotion? {
    for (c in node.classes) {
        // Only the first animated class counts.
        val anim = ANIMS[c] ?: continue
        // A delay set on the node overrides the table's default, even when that delay is zero.
        val elapsed = t - (node.delay ?: anim.delay)
        // A class that has not started yet ends the search with null instead of trying the node's
        // later classes.
        val progress = directedProgress(elapsed, anim) ?: return null   // before start
        return evaluate(c, node, anim.ease(progress), progress, view)
    }
    return null
}

/** Directed progress in [0,1] for [elapsed] seconds, or null if before the animation start. */
private fun directedProgress(elapsed: Float, anim: Anim): Float? {
    if (elapsed < 0f) return null
    val x = elapsed / anim.duration
    // Example: Alternate, duration 14, elapsed 17.5 gives x = 1.25, cycle 1, within 0.25; odd
    // cycles run backward, so the result is 0.75.
    val cycle = floor(x).toInt()
    val within = x - cycle
    val backward = cycle % 2 == 1
    return when (anim.direction) {
        Dir.Normal -> within
        Dir.Reverse -> 1f - within
        Dir.Alternate -> if (backward) 1f - within else within
        Dir.AlternateReverse -> if (backward) within else 1f - within
    }
}

/** Transform origin: [fillBoxPoint] for nodes using their own box, [viewPoint] otherwise. */
private fun origin(node: SceneNode, fillBoxPoint: Offset, viewPoint: Offset): Offset =
    if (node.fillBox) fillBoxPoint else viewPoint

/**
 * p is the eased progress used by most branches; raw is the uneased directed progress, used to cut
 * sub-timelines out of a cycle. Any unmatched name takes the hs-glow branch.
 */
private fun evaluate(name: String, node: SceneNode, p: Float, raw: Float, view: Size): NodeMotion {
    val bounds = node.bounds
    return when (name) {
        "hs-drift", "hs-drift2", "hs-mist" -> NodeMotion(dx = p * DRIFT_SHIFT)
        // Wave layers scroll horizontally.
        "hs-wave1", "hs-wave2", "hs-wave3" -> NodeMotion(dx = p * WAVE_SHIFT)
        "hs-fly" -> NodeMotion(dx = lerp(430f, -90f, p), dy = lerp(40f, 26f, p), rotate = -3f)
        "hs-tw" -> NodeMotion(alpha = lerp(0.15f, 1f, p))
        "hs-rays" -> NodeMotion(rotate = p * 360f,
                                pivot = Offset(74f, 150f))
        "hs-shoot" -> shooting(raw)
        "hs-beam" -> NodeMotion(rotate = lerp(-18f, 18f, p),
                                pivot = origin(node, Offset(bounds.left + 46f, bounds.top + 158f), Offset(46f, 158f)))
        "hs-dunecar" -> NodeMotion(dx = lerp(420f, -60f, p))
        "hs-ff" -> firefly(p, raw)
        "hs-birds" -> NodeMotion(dx = lerp(420f, -60f, p), dy = lerp(40f, 10f, p))
        "hs-flap" -> NodeMotion(scaleY = lerp(1f, 0.4f, p), pivot = origin(node, bounds.center, view.center()))
        "hs-bob" -> NodeMotion(dy = p * -2f)
        "hs-sway" -> NodeMotion(rotate = lerp(-1.6f, 1.6f, p),
                                pivot = origin(node, Offset(bounds.center.x, bounds.bottom), Offset(view.width / 2f, view.height)))
        "hs-ripple" -> NodeMotion(scaleX = lerp(0.4f, 1.6f, p), scaleY = lerp(0.4f, 1.6f, p),
                                  alpha = lerp(0.9f, 0f, p), pivot = origin(node, bounds.center, view.center()))
        else -> NodeMotion(alpha = lerp(0.55f, 1f, p))       // hs-glow
    }
}

/** Shooting star for hs-shoot: travels during the first 12% of the cycle, fading in and then out,
 * and stays hidden for the rest of it. */
private fun shooting(p: Float): NodeMotion {
    // Uses raw progress so the 12% window is measured in time, not along the eased curve; from
    // 0.12 on, pos stays 1 and the star sits at its end point with alpha 0.
    val pos = EASE_IN((p / 0.12f).coerceIn(0f, 1f))              // travel for the first 12%
    val fade = when {
        p < 0.04f -> lerp(0f, 1f, EASE_IN(p / 0.04f))
        p < 0.12f -> lerp(1f, 0f, EASE_IN((p - 0.04f) / 0.08f))
        else -> 0f
    }
    return NodeMotion(dx = pos * -120f, dy = pos * 60f, alpha = fade)
}

/** The firefly drift and glow for hs-ff. The glow uses the raw cycle progress. */
private fun firefly(p: Float, raw: Float): NodeMotion {
    // The glow rises from 0.2 to 1 over the first half of raw and falls to 0.3 over the second,
    // while the drift follows the eased p.
    val pulse = if (raw < 0.5f) lerp(0.2f, 1f, EASE_IN_OUT(raw / 0.5f)) else lerp(1f, 0.3f, EASE_IN_OUT((raw - 0.5f) / 0.5f))
    return NodeMotion(dx = 8f * p, dy = -10f * p, alpha = pulse)
}

/** CSS-style cubic-bezier easing: solves x(t) = x by Newton's method, then returns y(t). */
private fun cubicBezier(x1: Float, y1: Float, x2: Float, y2: Float): (Float) -> Float {
    // Expands the control points into polynomial coefficients so that x(t) = ((ax t + bx) t + cx)
    // t, and y likewise, with both ends fixed at 0 and 1.
    val cx = x1 * 3f
    val bx = (x2 - x1) * 3f - cx
    val ax = 1f - cx - bx
    val cy = y1 * 3f
    val by = (y2 - y1) * 3f - cy
    val ay = 1f - cy - by
    return { x ->
        if (x <= 0f) 0f
        else if (x >= 1f) 1f
        else {
            var t = x
            repeat(NEWTON_STEPS) {
                // Derivative dx/dt; a nearly flat slope skips the step instead of dividing by it,
                // and the clamp keeps t within 0..1.
                val slope = (3f * ax * t + 2f * bx) * t + cx
                if (abs(slope) > MIN_SLOPE) {
                    t = (t - (((ax * t + bx) * t + cx) * t - x) / slope).coerceIn(0f, 1f)
                }
            }
            ((ay * t + by) * t + cy) * t
        }
    }
}

private fun Size.center(): Offset = Offset(width / 2f, height / 2f)

private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
