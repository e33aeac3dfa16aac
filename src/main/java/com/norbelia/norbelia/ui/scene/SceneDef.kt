/*
 * Groups a scene's size, custom properties, named gradients and nodes for rendering.
 */
package com.norbelia.norbelia.ui.scene

class SceneDef(
    val width: Float,
    val height: Float,
    val vars: Map<String, String>,       // custom properties
    val gradients: Map<String, GradientDef>,
    val nodes: List<SceneNode>,
)
