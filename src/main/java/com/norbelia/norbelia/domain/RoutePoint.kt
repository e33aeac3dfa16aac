/*
 * A point on the route in viewBox units, with its tangent angle in degrees.
 */
package com.norbelia.norbelia.domain

data class RoutePoint(val x: Float, val y: Float, val angle: Float)
