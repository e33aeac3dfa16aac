/*
 * Drives a sheet's exit from a progress Animatable that it shares with the code that built it.
 * dismiss launches in the given scope, brings progress to 0 (animated when motion is enabled,
 * snapped otherwise), and only then runs the callback.
 */
package com.norbelia.norbelia.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import com.norbelia.norbelia.ui.theme.HamsafarMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SheetMotion(
    private val progress: Animatable<Float, *>,
    private val scope: CoroutineScope,
    private val enabled: Boolean,
) {
    val value: Float get() = progress.value

    fun dismiss(after: () -> Unit) {
        scope.launch {
            if (enabled) {
                progress.animateTo(0f, tween(EXIT_MS, easing = HamsafarMotion.In))
            } else {
                progress.snapTo(0f)
            }
            // If the scope is cancelled during animateTo, this callback is not reached.
            after()
        }
    }
}
