/*
 * Compose disposal result that disconnects the realtime client when its owning effect leaves
 * composition or restarts.
 */
package com.norbelia.norbelia

import androidx.compose.runtime.DisposableEffectResult
import com.norbelia.norbelia.data.realtime.RealtimeClient

internal class RealtimeDisposer(private val realtime: RealtimeClient) : DisposableEffectResult {
    override fun dispose() {
        realtime.disconnect()
    }
}
