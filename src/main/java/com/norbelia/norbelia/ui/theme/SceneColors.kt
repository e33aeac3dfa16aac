package com.norbelia.norbelia.ui.theme

import androidx.compose.ui.graphics.Color

/** One scene + time-of-day's sky gradient stops and its 3 silhouette layers. */
internal data class SceneColors(
    val sky1: Color,
    val sky2: Color,
    val l1: Color,
    val l2: Color,
    val l3: Color,
    val cloud: Color,
    val onScene: Color,
    val chip: Color,
)
