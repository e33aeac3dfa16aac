/*
 * Holds one gradient stop: its offset, color string and opacity.
 */
package com.norbelia.norbelia.ui.scene

class StopDef(val offset: Float, val color: String, val opacity: Float)
