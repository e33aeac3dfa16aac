/*
 * Corner-radius tokens step down from sheet at 28dp to cell at 10dp.
 */
package com.norbelia.norbelia.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Shape tokens.
 */
object HamsafarShapes {
    val sheet = RoundedCornerShape(28.dp)
    val card = RoundedCornerShape(24.dp)
    val tile = RoundedCornerShape(20.dp)
    val control = RoundedCornerShape(16.dp)
    val chip = RoundedCornerShape(12.dp)
    val cell = RoundedCornerShape(10.dp)
    /**
     * The integer is a percent, so each corner is half the shorter side and ends stay fully round
     * at any height.
     */
    val pill = RoundedCornerShape(50)

    /** Rounds only the top corners. */
    val sheetTop = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
}
