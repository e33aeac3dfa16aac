/*
 * Draws a dashed rounded-rectangle outline behind the content, converting dash, width and radius
 * from dp to pixels on each draw, so it adds no layout space.
 */
package com.norbelia.norbelia.ui.common

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * dashed 둥근 사각형 border.
 * 3dp on, 3dp off.
 */
fun Modifier.dashedBorder(
    color: Color,
    radius: Dp = 12.dp,
    width: Dp = 1.dp,
): Modifier = drawBehind {
    // Intervals alternate on and off lengths; at density 2.0, each 3dp becomes 6px.
    val dash = PathEffect.dashPathEffect(
        intervals = floatArrayOf(3.dp.toPx(), 3.dp.toPx()),
    )
    val stroke = Stroke(width = width.toPx(), pathEffect = dash)
    // Fills the whole draw area, with the stroke centred on its edge, so half the width falls
    // outside the bounds.
    drawRoundRect(
        color = color,
        cornerRadius = CornerRadius(radius.toPx(), radius.toPx()),
        style = stroke,
    )
}
