/*
 * Builds a SheetMotion whose progress animates from 0 to 1 on entry. The same Animatable and scope
 * are handed to SheetMotion, whose dismiss later takes progress back to 0 over EXIT_MS.
 */
package com.norbelia.norbelia.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.norbelia.norbelia.ui.theme.HamsafarMotion

internal const val EXIT_MS = 200

@Composable
fun rememberSheetMotion(): SheetMotion {
    val enabled = rememberMotionEnabled()
    val scope = rememberCoroutineScope()
    // The start value is remembered only once, so later changes to enabled do not reset it.
    val progress = remember { Animatable(if (enabled) 0f else 1f) }
    // Animate the sheet in once on first composition; without motion it starts fully shown.
    LaunchedEffect(Unit) {
        if (enabled) progress.animateTo(1f, tween(HamsafarMotion.sheet, easing = HamsafarMotion.Out))
    }
    // Keyed on enabled so a changed motion setting yields a new SheetMotion, while the shared
    // progress keeps its current value.
    return remember(enabled) { SheetMotion(progress, scope, enabled) }
}
