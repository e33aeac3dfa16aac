/*
 * Stop-or-dispose result for a lifecycle start/stop effect; runStopOrDisposeEffect has an empty
 * body, so stopping or disposing runs no cleanup.
 */
package com.norbelia.norbelia

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

internal class StopOrDisposeEffect(private val scope: LifecycleStartStopEffectScope) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
    }
}
