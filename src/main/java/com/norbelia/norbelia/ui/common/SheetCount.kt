/*
 * Wraps two Compose snapshot states behind plain properties, so a composable that reads open or
 * cover recomposes when either is assigned.
 */
package com.norbelia.norbelia.ui.common

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf

class SheetCount {
    /**
     * Both values start at zero.
     */
    private val openState = mutableIntStateOf(0)
    private val coverState = mutableFloatStateOf(0f)

    var open: Int
        get() = openState.intValue
        set(value) {
            openState.intValue = value
        }

    var cover: Float
        get() = coverState.floatValue
        set(value) {
            coverState.floatValue = value
        }
}
