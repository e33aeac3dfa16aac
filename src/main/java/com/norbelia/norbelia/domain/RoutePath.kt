package com.norbelia.norbelia.domain

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.pow

/**
 * The journey as cubic-bezier legs, authored in a 326×64 viewBox, in travel
 * order. Each leg starts where the previous one ends.
 */
val ROUTE_SEGMENTS: List<List<Pair<Float, Float>>> = listOf(
    listOf(314f to 40f, 272f to 8f, 232f to 58f, 182f to 32f),
    listOf(182f to 32f, 132f to 6f, 92f to 12f, 58f to 34f),
    listOf(58f to 34f, 24f to 56f, 24f to 42f, 12f to 26f),
)

const val ROUTE_WIDTH = 326f

const val ROUTE_HEIGHT = 64f

/** Where along the route progress `t` (0..1) lands in viewBox units, plus the
 * tangent angle in degrees. */
fun routePoint(t: Float): RoutePoint {
    val total = SAMPLES.last().length
    val q = t.coerceIn(0f, 1f)
    val target = q * total
    // hi is the first sample at or past target; index 0 (t = 0) is bumped to 1 so hi - 1 is valid.
    val hi = SAMPLES.indexOfFirst { it.length >= target }.let { if (it <= 0) 1 else it }
    val a = SAMPLES[hi - 1]
    val b = SAMPLES[hi]
    // Coincident samples would otherwise divide by zero.
    val frac = if (b.length == a.length) 0f else (target - a.length) / (b.length - a.length)
    val x = a.x + (b.x - a.x) * frac
    val y = a.y + (b.y - a.y) * frac
    // The angle is that of the chord between the two bracketing samples, so it changes in steps.
    val angle = (atan2((b.y - a.y).toDouble(), (b.x - a.x).toDouble()).toFloat() * 180f / PI).toFloat()
    return RoutePoint(x, y, angle)
}

/** Stops are evenly spaced across the journey from 0 to 1; a single stop sits at 1. */
fun stopTs(total: Int): List<Float> {
    val last = total - 1
    // E.g. 3 stops give 0, 0.5, 1; zero or negative totals also give [1f].
    return if (last <= 0) listOf(1f) else List(total) { it / last.toFloat() }
}

private const val STEPS = 48

private data class Sample(val x: Float, val y: Float, val length: Float)

// Points sampled along every leg, each with the path length walked so far.
private val SAMPLES: List<Sample> by lazy {
    val out = mutableListOf<Pair<Float, Float>>()
    ROUTE_SEGMENTS.forEachIndexed { si, seg ->
        val from = if (si == 0) 0 else 1
        for (i in from..STEPS) out += cubicAt(seg, i / STEPS.toFloat())
    }
    var length = 0f
    out.mapIndexed { i, (x, y) ->
        if (i > 0) {
            val (px, py) = out[i - 1]
            // Length is summed along straight chords between samples, approximating the curve.
            length += hypot((x - px).toDouble(), (y - py).toDouble()).toFloat()
        }
        Sample(x, y, length)
    }
}

private fun cubicAt(p: List<Pair<Float, Float>>, u: Float): Pair<Float, Float> {
    val o = 1 - u
    val x = o.pow(3) * p[0].first + 3 * o * o * u * p[1].first +
        3 * o * u * u * p[2].first + u.pow(3) * p[3].first
    val y = o.pow(3) * p[0].second + 3 * o * o * u * p[1].second +
        3 * o * u * u * p[2].second + u.pow(3) * p[3].second
    return x to y
}
