package com.norbelia.norbelia.ui.chat

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.withFrameNanos

/**
 * Waits one frame, then brings [shown] into view.
 */
internal suspend fun bringIntoViewAfterFrame(shown: BringIntoViewRequester) {
    // Wait for the next frame so the request sees the latest layout.
    withFrameNanos { }
    shown.bringIntoView()
}
