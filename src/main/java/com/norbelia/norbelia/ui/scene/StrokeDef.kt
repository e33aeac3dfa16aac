/*
 * Holds stroke color, width, optional dash lengths and round caps.
 */
package com.norbelia.norbelia.ui.scene

class StrokeDef(val color: String, val width: Float, val dash: FloatArray?, val round: Boolean)
