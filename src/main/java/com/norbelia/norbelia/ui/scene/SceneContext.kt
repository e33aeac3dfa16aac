package com.norbelia.norbelia.ui.scene

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color

/** Render context carried down the node tree. */
internal class SceneContext(
    val def: SceneDef,
    val palette: Map<String, Color>,
    val time: Float,                     // animation clock (seconds)
    val motion: Boolean,                 // whether animation is enabled
    val view: Size,                      // full viewport size, for view-space transform origins
)
