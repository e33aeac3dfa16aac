package com.norbelia.norbelia.ui.chat

import java.util.UUID

/**
 * A sender's look for the avatar circle: an optional photo upload, the
 * initial to show, and a palette slot.
 */
data class SenderLook(val uploadId: UUID?, val initial: String, val colorIndex: Int)
